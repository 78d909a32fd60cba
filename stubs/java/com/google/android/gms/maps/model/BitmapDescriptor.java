// Stand-in for Google Play services (the real library is not runnable here).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	private final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}

	/**
	 * The library's BitmapDescriptor exposes no resource id, so this getter has no counterpart
	 * there.
	 */
	public int getResourceId() {
		return resourceId;
	}
}
