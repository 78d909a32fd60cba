/*
 * Drives PickupActivity the way a passenger would: map taps, marker drags, device location fixes,
 * typed search and free text, and the nearby-cars reply. Before each test, setUp starts
 * CompanyServer and gives StandInGeocoder three known places, so each tapped point turns into a
 * known address string. Each test calls open() first, because tap() and the checks go through the
 * activity's own map. Most flows end with confirmationTrip(), which reads the Trip that the
 * activity hands to ConfirmationActivity. The other test classes reuse the coordinates,
 * locationManager() and fix().
 */
package lct.belrara.activities;

import static lct.belrara.Passenger.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.NumberPicker;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import lct.belrara.AppRunner;
import lct.belrara.app.R;
import lct.belrara.models.Trip;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.CompanyServer;
import stubserver.StandInGeocoder;

/** Job 2: pickup and destination by location, map tap, typed search and typed text; nearby cars. */
@RunWith(AppRunner.class)
@Config(shadows = StandInGeocoder.class)
public class PickupActivityTest {
	/**
	 * These points are exactly the places added in setUp, so a tap on one resolves to that place's
	 * address. PushAndEstimateTest also taps them.
	 */
	static final LatLng MAIN_ST = new LatLng(40.7128, -74.0060);
	static final LatLng TIMES_SQ = new LatLng(40.7580, -73.9855);
	static final LatLng OCEAN_AVE = new LatLng(40.5800, -73.9600);

	PickupActivity activity;
	GoogleMap map;

	@Before
	public void setUp() {
		CompanyServer.start();
		// Clearing first means only these three places answer during this test, and not places
		// added by another test class.
		StandInGeocoder.clearPlaces();
		StandInGeocoder.addPlace(MAIN_ST.latitude, MAIN_ST.longitude, "12 Main St", "New York, NY");
		StandInGeocoder.addPlace(TIMES_SQ.latitude, TIMES_SQ.longitude, "1 Times Sq", "New York, NY");
		// The test for ranged street numbers relies on this ranged number: the range 10 to 20
		// becomes the building picker's bounds.
		StandInGeocoder.addPlace(OCEAN_AVE.latitude, OCEAN_AVE.longitude, "A-10-B-20 Ocean Ave", "Brooklyn, NY");
	}

	static LocationManager locationManager() {
		// TripsTest also uses this. Shadowing this LocationManager is how the tests set last known
		// fixes and simulate new ones.
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	/** A device location fix from GPS. */
	static Location fix(double lat, double lng) {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(lat);
		here.setLongitude(lng);
		// The time stamp matters because GoogleMap.getMyLocation picks the newest last known fix
		// across the GPS and network providers.
		here.setTime(System.currentTimeMillis());
		return here;
	}

	void open() {
		// setup() takes the activity through create, start and resume. The map is read only after
		// that, so tests drive the map the activity actually uses.
		activity = Robolectric.buildActivity(PickupActivity.class).setup().get();
		map = activity.map;
	}

	void tap(LatLng point, String question) throws Exception {
		map.click(point);
		// The Yes button can appear only after the address lookup, so the question text is checked
		// only once Yes is visible.
		waitFor(() -> activity.tvYes.getVisibility() == View.VISIBLE);
		assertEquals(question, activity.tvSetDestination.getText().toString());
	}

	Trip confirmationTrip(boolean bookForLater) {
		// The next started activity is taken off Robolectric's queue, so each call sees a later
		// intent, or null if none is left.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ConfirmationActivity.class.getName(), next.getComponent().getClassName());
		// The default is the opposite of the expected value, so a missing extra fails this check
		// instead of passing by default.
		assertEquals(bookForLater, next.getBooleanExtra("bookForLater", !bookForLater));
		return (Trip) next.getSerializableExtra("mTrip");
	}

	@Test
	public void mapTapsSetPickupAndDestinationAndOpenConfirmation() throws Exception {
		open();
		tap(MAIN_ST, "Is this the pickup location?");
		assertEquals("12 Main St, New York, NY", activity.tvAddressString.getText().toString());
		activity.tvYes.performClick();
		assertEquals("12 Main St, New York, NY", activity.tvPickUpText.getText().toString());
		assertEquals("Set Destination Location", activity.bar.getTitle());

		tap(TIMES_SQ, "Set this destination?");
		activity.tvYes.performClick();
		Trip trip = confirmationTrip(false);
		assertEquals("12 Main St, New York, NY", trip.getFrom());
		assertEquals(MAIN_ST.latitude, trip.getFromLat(), 1e-9);
		assertEquals(MAIN_ST.longitude, trip.getFromLng(), 1e-9);
		assertEquals("1 Times Sq, New York, NY", trip.getTo());
		assertEquals(TIMES_SQ.latitude, trip.getToLat(), 1e-9);
		// Once confirmation opens, the activity is back in pickup mode for the next booking.
		assertEquals("Set Pickup Location", activity.bar.getTitle());
	}

	@Test
	public void draggingMovesThePickupAndNoClearsIt() throws Exception {
		open();
		tap(MAIN_ST, "Is this the pickup location?");
		// dragMarker does nothing unless currentLocation is a draggable marker on this map. In
		// that case the wait below would never be met.
		map.dragMarker(activity.currentLocation, TIMES_SQ);
		waitFor(() -> activity.tvAddressString.getText().toString().equals("1 Times Sq, New York, NY"));
		assertEquals("1 Times Sq, New York, NY", activity.mTrip.getFrom());
		assertEquals(TIMES_SQ.latitude, activity.mTrip.getFromLat(), 1e-9);
		// No resets the pickup to an empty address and 0.0 coordinates and switches the screen to
		// typed entry.
		activity.tvNo.performClick();
		assertEquals("", activity.mTrip.getFrom());
		assertEquals(0.0, activity.mTrip.getFromLat(), 0);
		assertEquals(View.GONE, activity.lySetDestination.getVisibility());
		assertEquals("Select or Type On Pickup Location...", activity.tvMessage.getText().toString());
		assertTrue(activity.typingLocation);
	}

	@Test
	public void bookLaterTakesTheDeviceLocationThenATypedSearchDestination() throws Exception {
		// The fix is set before open() so the activity can see it at start. It is 0.0001 degrees
		// north of Main St, and the test expects it still to resolve to 12 Main St.
		shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(MAIN_ST.latitude + 0.0001, MAIN_ST.longitude));
		open();

		// Book Later takes the pickup from the device location, and the confirmation intent later
		// carries bookForLater true.
		activity.btnBookLater.performClick();
		waitFor(() -> activity.tvYes.getVisibility() == View.VISIBLE);
		assertEquals("12 Main St, New York, NY", activity.mTrip.getFrom());
		activity.tvYes.performClick();

		activity.atvPlaces.setText("times");
		// Typing "times" should leave exactly one suggestion, 1 Times Sq.
		waitFor(() -> activity.adapter.getCount() == 1);
		// Only position 0 is passed; the views are null and the id is 0.
		activity.atvPlaces.getOnItemClickListener().onItemClick(null, null, 0, 0);
		assertEquals("Set this destination?", activity.tvSetDestination.getText().toString());
		activity.tvYes.performClick();
		Trip trip = confirmationTrip(true);
		assertEquals("12 Main St, New York, NY", trip.getFrom());
		assertEquals("1 Times Sq, New York, NY", trip.getTo());
	}

	@Test
	public void rangedStreetNumberOpensTheBuildingPicker() throws Exception {
		open();
		tap(OCEAN_AVE, "Is this the pickup location?");
		// The pickup takes the lower bound until the passenger picks another number.
		assertEquals("A-10 Ocean Ave, Brooklyn, NY", activity.mTrip.getFrom());
		NumberPicker picker = (NumberPicker) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.numberPicker1);
		assertEquals(10, picker.getMinValue());
		assertEquals(20, picker.getMaxValue());
		// The change listener is called directly. Picking 7 shows the number with two digits, 10
		// becomes 07, giving "A-07".
		shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 10, 7);
		assertEquals("A-07 Ocean Ave, Brooklyn, NY", activity.mTrip.getFrom());
		assertEquals("A-07 Ocean Ave, Brooklyn, NY", activity.tvAddressString.getText().toString());
	}

	@Test
	public void withoutLocationTypedTextBecomesPickupAndDestination() throws Exception {
		open();
		// No fix was set, so Find Me has no location and falls back to the typing prompt.
		activity.btnFindMe.performClick();
		assertEquals("Select or Type On Pickup Location...", activity.tvMessage.getText().toString());
		activity.atvPlaces.setText("Corner of 5th and Pine");
		// With no map point, Next takes the typed text as the pickup. The second Next takes it as
		// the destination.
		activity.btnNext.performClick();
		assertEquals("Corner of 5th and Pine", activity.tvPickUpText.getText().toString());
		activity.atvPlaces.setText("Airport");
		activity.btnNext.performClick();
		Trip trip = confirmationTrip(false);
		assertEquals("Corner of 5th and Pine", trip.getFrom());
		assertEquals("Airport", trip.getTo());
	}

	@Test
	public void nearbyCarsAreDrawnAtTheFirstLocationFix() throws Exception {
		open();
		// The first location fix is what triggers the cars request. The wait below ends once any
		// car has been added.
		shadowOf(locationManager()).simulateLocation(fix(40.7306, -73.9866));
		waitFor(() -> !activity.cars.isEmpty());
		List<LatLng> fleet = new ArrayList<LatLng>();
		// The path is relative to the working directory. Lines read "id|lat|lng", and lines
		// starting with "#" are skipped.
		for (String line : Files.readAllLines(Paths.get("stubs/fleet.txt"))) {
			// split takes a regex, so the pipe must be escaped. A bare "|" would split between
			// every character.
			String[] f = line.split("\\|");
			if (f.length == 3 && !line.startsWith("#")) {
				fleet.add(new LatLng(Double.parseDouble(f[1]), Double.parseDouble(f[2])));
			}
		}
		// Every car shown must be a fleet position, compared by exact LatLng equality.
		assertTrue(fleet.containsAll(activity.cars));
		int drawn = 0;
		for (Marker m : map.getMarkers()) {
			// Cars are told apart from other markers by their icon resource. Markers with no icon
			// are skipped.
			if (m.getIcon() != null && m.getIcon().getResourceId() == R.drawable.black_car_front64) {
				drawn++;
			}
		}
		assertEquals(activity.cars.size(), drawn);
	}

	@Test
	public void carsReplyParserSkipsShortItemsAndErrors() {
		open();
		activity.cars.clear();
		// An "Error" reply adds no cars.
		activity.new GetCars().onPostExecute("Error");
		// The reply is a JSON array of "id|lat|lng" strings. "bad" and "" are dropped. 40.5 and
		// -73.25 are exact binary doubles, so the equality check below is exact.
		activity.new GetCars().onPostExecute("[\"7|40.5|-73.25\",\"bad\",\"\"]");
		assertEquals(1, activity.cars.size());
		assertEquals(new LatLng(40.5, -73.25), activity.cars.get(0));
		assertFalse(map.getMarkers().isEmpty());
	}
}
