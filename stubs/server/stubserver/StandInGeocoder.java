// Stand-in for the device's geocoding service, which does not run under Robolectric: a shadow of
// android.location.Geocoder (use it with @Config(shadows = StandInGeocoder.class)) that answers from
// a list of known places: by position, the nearest first; by name, the places whose lines hold it.
package stubserver;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class StandInGeocoder {
	private static final List<Address> PLACES = new CopyOnWriteArrayList<Address>();

	/** Adds a known place; each line of text is one address line, the street first. */
	public static Address addPlace(double lat, double lng, String... lines) {
		Address a = new Address(Locale.US);
		for (int i = 0; i < lines.length; i++) {
			a.setAddressLine(i, lines[i]);
		}
		a.setLatitude(lat);
		a.setLongitude(lng);
		PLACES.add(a);
		return a;
	}

	public static void clearPlaces() {
		PLACES.clear();
	}

	@Implementation
	protected static boolean isPresent() {
		// Always true in this stub, whereas Android's Geocoder.isPresent reports whether a
		// geocoding backend exists on the device.
		return true;
	}

	@Implementation
	protected List<Address> getFromLocation(final double lat, final double lng, int maxResults) {
		// No range check here, unlike Android, which throws IllegalArgumentException for latitude
		// outside -90..90 or longitude outside -180..180.
		List<Address> found = new ArrayList<Address>(PLACES);
		found.sort((a, b) -> Double.compare(distance(a, lat, lng), distance(b, lat, lng)));
		return found.subList(0, Math.min(maxResults, found.size()));
	}

	@Implementation
	protected List<Address> getFromLocationName(String name, int maxResults) {
		List<Address> found = new ArrayList<Address>();
		String wanted = name.trim().toLowerCase(Locale.US);
		for (Address a : PLACES) {
			StringBuilder text = new StringBuilder();
			for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
				text.append(a.getAddressLine(i)).append(' ');
			}
			if (found.size() < maxResults && text.toString().toLowerCase(Locale.US).contains(wanted)) {
				found.add(a);
			}
		}
		return found;
	}

	private static double distance(Address a, double lat, double lng) {
		return Math.hypot(a.getLatitude() - lat, (a.getLongitude() - lng) * Math.cos(Math.toRadians(lat)));
	}
}
