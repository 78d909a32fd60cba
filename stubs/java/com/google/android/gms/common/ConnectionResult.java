// Stand-in for Google Play services (the real library is not runnable here).
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
}
