/*
 * Builds one display string from an Android Address.
 */
package lct.belrara.utils;

import android.location.Address;

public class AddressUtil {

	/**
	 * The address lines joined with ", ", street line first.
	 */
	public static String createFormattedAddressFromAddress(Address address) {
		StringBuilder sb = new StringBuilder();
		// getMaxAddressLineIndex is -1 when there are no lines, which gives an empty string.
		for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
			if (i > 0) {
				sb.append(", ");
			}
			sb.append(address.getAddressLine(i));
		}
		return sb.toString();
	}
}
