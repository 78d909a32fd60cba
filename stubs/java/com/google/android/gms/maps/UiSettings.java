// Stand-in for Google Play services (the real library is not runnable here).
package com.google.android.gms.maps;

public final class UiSettings {
	private boolean compassEnabled;

	UiSettings() {
	}

	public void setCompassEnabled(boolean enabled) {
		// The flag is only stored, so nothing shows or hides a compass.
		compassEnabled = enabled;
	}
}
