// Stand-in for Google Play services (the real library is not runnable here).
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromResource(int resourceId) {
		// This wraps the id with no check, whereas the library throws unless the maps library has
		// been initialized first.
		return new BitmapDescriptor(resourceId);
	}
}
