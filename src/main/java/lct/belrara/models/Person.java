package lct.belrara.models;

/**
 * Personal data of a Driver.
 */
public class Person {
}
