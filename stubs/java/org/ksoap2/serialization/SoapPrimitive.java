// Stand-in for the ksoap2 library: only what this app uses.
package org.ksoap2.serialization;

public class SoapPrimitive {
	private final String text;

	/**
	 * Holds text only, where ksoap2's SoapPrimitive also carries a namespace and a name.
	 */
	public SoapPrimitive(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}
}
