/*
 * Sets the server addresses and company identity in the static CompanyConfig fields when the
 * application starts.
 */
package lct.belrara.apps;

import lct.belrara.utils.CompanyConfig;

/**
 * 
 * @Description: Application class that sets the company configuration.
 * 
 *
 */
public class CSApp extends App {

	@Override
	public void onCreate() {

		CompanyConfig.URL = "http://dispatch-host.example:4820/vdwbservice.asmx";
		CompanyConfig.URI_COMPANY = "http://dispatch-host.example:48861/";
		CompanyConfig.CompanyId = 82;
		CompanyConfig.CompanyName = "Sample Cab";

		// The fields are filled before the base onCreate runs, so they are already set once the
		// app starts.
		super.onCreate();
	}

}
