// Stand-in for Google Play services (the real library is not runnable here).
package com.google.android.gms.maps.model;

import java.util.Collection;

/** A marker on a map; it copies the options it was added with. */
public final class Marker {
	private final Collection<Marker> owner;
	private final boolean draggable;
	private final BitmapDescriptor icon;
	private LatLng position;
	private String title;

	/** Used by GoogleMap; {@code owner} is the map's marker collection that remove() leaves. */
	public Marker(MarkerOptions options, Collection<Marker> owner) {
		this.owner = owner;
		this.position = options.getPosition();
		this.title = options.getTitle();
		// Draggable and icon stay fixed after creation here, while the library's Marker can change
		// them with setDraggable and setIcon.
		this.draggable = options.isDraggable();
		this.icon = options.getIcon();
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isDraggable() {
		return draggable;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public void remove() {
		owner.remove(this);
	}
}
