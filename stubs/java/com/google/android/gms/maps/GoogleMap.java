// Stand-in for Google Play services (the real library is not runnable here).
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.util.ArrayList;
import java.util.List;

/** A plain map: keeps markers, camera and listeners; device location comes from LocationManager. */
public final class GoogleMap {
	public interface OnMyLocationChangeListener {
		void onMyLocationChange(Location location);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMarkerDragListener {
		void onMarkerDragStart(Marker marker);

		void onMarkerDrag(Marker marker);

		void onMarkerDragEnd(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

	private final Context context;
	private final List<Marker> markers = new ArrayList<Marker>();
	private final UiSettings uiSettings = new UiSettings();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f);
	private Location myLocation;
	private boolean locationListening;
	private OnMyLocationChangeListener myLocationListener;
	private OnMarkerDragListener markerDragListener;
	private OnMapClickListener mapClickListener;
	private OnCameraChangeListener cameraChangeListener;

	private final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			myLocation = location;
			if (myLocationListener != null) {
				myLocationListener.onMyLocationChange(location);
			}
		}
	};

	GoogleMap(Context context) {
		this.context = context;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, markers);
		markers.add(marker);
		return marker;
	}

	public void clear() {
		markers.clear();
	}

	public void animateCamera(CameraUpdate update) {
		// The camera moves at once and the listener fires synchronously, whereas the real map
		// animates and reports camera changes later.
		float zoom = Float.isNaN(update.zoom) ? camera.zoom : update.zoom;
		camera = new CameraPosition(update.target, zoom);
		if (cameraChangeListener != null) {
			cameraChangeListener.onCameraChange(camera);
		}
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setMyLocationEnabled(boolean enabled) {
		LocationManager lm = locationManager();
		if (lm == null || enabled == locationListening) {
			return;
		}
		locationListening = enabled;
		// Here a missing location permission is swallowed and the map simply has no location,
		// whereas the real map throws SecurityException.
		try {
			if (!enabled) {
				lm.removeUpdates(locationListener);
				return;
			}
			List<String> available = lm.getAllProviders();
			for (String provider : PROVIDERS) {
				if (available.contains(provider)) {
					lm.requestLocationUpdates(provider, 0L, 0f, locationListener, Looper.getMainLooper());
				}
			}
		} catch (SecurityException | IllegalArgumentException e) {
			// no location then
		}
	}

	/** The latest location seen, else the newest last known GPS/network location, else null. */
	public Location getMyLocation() {
		if (myLocation != null) {
			return myLocation;
		}
		// Unlike the real map, which reports only what its my-location layer shows, this falls
		// back to the newest last known fix even when location is not enabled.
		LocationManager lm = locationManager();
		Location best = null;
		for (String provider : PROVIDERS) {
			try {
				Location last = lm == null ? null : lm.getLastKnownLocation(provider);
				if (last != null && (best == null || last.getTime() > best.getTime())) {
					best = last;
				}
			} catch (SecurityException | IllegalArgumentException e) {
				// provider unusable
			}
		}
		return best;
	}

	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
		myLocationListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		// marker taps are not delivered: the app's listener keeps the default behaviour
	}

	public void setOnMarkerDragListener(OnMarkerDragListener listener) {
		markerDragListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	// ---- For tests: drive the map as a user would. ----

	/** A copy of the markers now on the map. */
	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(markers);
	}

	/** Taps the map at {@code point}. */
	public void click(LatLng point) {
		if (mapClickListener != null) {
			mapClickListener.onMapClick(point);
		}
	}

	/** Drags a draggable marker on this map to {@code to}; does nothing for any other marker. */
	public void dragMarker(Marker marker, LatLng to) {
		// Not part of the real map: a drag start, drag and drag end are delivered at once, in that
		// order.
		if (!markers.contains(marker) || !marker.isDraggable()) {
			return;
		}
		if (markerDragListener != null) {
			markerDragListener.onMarkerDragStart(marker);
		}
		marker.setPosition(to);
		if (markerDragListener != null) {
			markerDragListener.onMarkerDrag(marker);
			markerDragListener.onMarkerDragEnd(marker);
		}
	}

	private LocationManager locationManager() {
		return context == null ? null : (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}
}
