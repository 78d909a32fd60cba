/*
 * Builds the server endpoint strings once, when the class is first loaded. Trip endpoints start
 * from CompanyConfig.URI_COMPANY and account endpoints from the fixed base URI.
 */
package lct.belrara.utils;

public class URI {
	private static final String URI = "https://mobile-client.taxi-booking.example/";
	/**
	 * String.valueOf turns a null URI_COMPANY into "null", giving "nulltrips". The value is final,
	 * so URI_COMPANY must be set before this class is first used.
	 */
	public static final String TRIPS = new StringBuilder(String.valueOf(CompanyConfig.URI_COMPANY)).append("trips").toString();
	/**
	 * Built from TRIPS, so it inherits the company prefix, for example TRIPS + "/book_now".
	 */
	public static final String BOOK_NOW = new StringBuilder(TRIPS).append("/book_now").toString();
	public static final String BOOK_LATER = new StringBuilder(TRIPS).append("/book_later").toString();
	public static final String ALL_TRIPS = new StringBuilder(TRIPS).append("/all_trips").toString();
	public static final String ESTIMATE_TRIP = new StringBuilder(TRIPS).append("/estimate_trip").toString();
	public static final String SESSIONS = new StringBuilder(URI).append("account/login").toString();
	public static final String REGISTRATIONS = new StringBuilder(URI).append("account/register").toString();
	public static final String EDIT = new StringBuilder(URI).append("account/edituser").toString();
	public static final String CREDIT_CARD = new StringBuilder(URI).append("cc/change_card.json").toString();
	public static final String SET_REGID = new StringBuilder(URI).append("account/SetGCMRegId").toString();
}
