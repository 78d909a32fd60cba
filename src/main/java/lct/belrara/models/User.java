package lct.belrara.models;

/**
 * Passenger record; referenced by CredCard and Ride.
 */
public class User {
}
