// Stand-in for the ksoap2 library: only what this app uses.
package org.ksoap2;

import java.io.IOException;

/**
 * Has only faultstring, where ksoap2's SoapFault also has faultcode, faultactor and detail.
 */
public class SoapFault extends IOException {
	public String faultstring;

	public SoapFault(String faultstring) {
		super(faultstring);
		this.faultstring = faultstring;
	}
}
