/*
 * Holds the keys for the passenger preference file and a placeholder password.
 */
package lct.belrara.utils;

import java.util.UUID;

public class PrefConfig {
	public static final String PASSENGER_PREF_NAME = "PASSENGER_PREF_KEY";
	public static final String PASSENGER_NAME_KEY = "PASSENGER_NAME_KEY";
	public static final String PASSENGER_EMAIL_KEY = "PASSENGER_EMAIL_KEY";
	public static final String PASSENGER_PASSWORD_KEY = "PASSENGER_PASSWORD_KEY";
	public static final String PASSENGER_PHONE_KEY = "PASSENGER_PHONE_KEY";
	public static final String PASSENGER_AUTH_TOKEN_KEY = "PASSENGER_AUTH_TOKEN_KEY";
	public static final String PASSENGER_DEFAULT_PASSWORD = "DEFAULT_PASSWORD_PLACEHOLDER";
	
	/**
	 * Appends "-D@taxi-booking.example" to a random 36-character UUID string, so each call gives a
	 * new address that is unlikely to repeat.
	 */
	public static String generateUniqueEmail() {
		return new StringBuilder().append(UUID.randomUUID().toString()).append("-D@taxi-booking.example").toString();
	}
}
