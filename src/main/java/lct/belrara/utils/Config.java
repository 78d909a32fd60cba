package lct.belrara.utils;

/**
 * Holds shared constant keys and SOAP names. Each SOAP action is NAMESPACE followed by its method
 * name.
 */
public class Config {
	public static final String GOOGLE_PROJECT_ID = "YOUR_GOOGLE_PROJECT_ID";
	public static final String MESSAGE_KEY = "message";
	public static final String NAMESPACE = "http://www.taxi-booking.example/BookingService/";
	public static final String METHOD_TrackCars = "findmytrip";
	/**
	 * For example, this gives NAMESPACE + "findmytrip", so renaming a method also changes its
	 * action.
	 */
	public static final String SOAPACTION_TrackCars = NAMESPACE + METHOD_TrackCars;
	public static final String METHOD_NearCars = "nearCars";
	public static final String SOAPACTION_NearCars = NAMESPACE + METHOD_NearCars;
	public static final String METHOD_CancelTrip = "CancelApkTrip";
	public static final String SOAPACTION_CancelTrip = NAMESPACE + METHOD_CancelTrip;
	public static final String RESULT_KEY = "result";
	public static final String JOB_GUID_KEY = "jobGuid";
	public static final String EVENT_NAME_KEY = "eventName";
}
