package lct.belrara.utils;

/**
 * Static company settings that anyone can change; they start unset, as null or -1.
 */
public class CompanyConfig {
	public static String URL = null;
	public static String URI_COMPANY = null;
	public static int CompanyId = -1;
	public static String CompanyName = null;
}
