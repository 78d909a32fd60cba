/*
 * Covers TrackDriverActivity polling, the car and passenger markers, and cancelling; the
 * PastBooksActivity list; ActiveTripsService; and Trip storage and JSON. bookAndSave gives each
 * test a fresh trip: it registers a user, books through API and saves the row in db. Tests then
 * move the trip's server state with dispatcher commands (assign, complete, void) and check how the
 * screens react. The helpers find markers by icon, check a Timer for cancellation and read a
 * trip's server status.
 */
package lct.belrara.activities;

import static lct.belrara.Passenger.dispatcher;
import static lct.belrara.Passenger.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import lct.belrara.AppRunner;
import lct.belrara.app.R;
import lct.belrara.models.Trip;
import lct.belrara.utils.API;
import lct.belrara.utils.ActiveTripsService;
import lct.belrara.utils.CompanyConfig;
import lct.belrara.utils.DBManager;
import lct.belrara.utils.URI;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.CompanyServer;

/** Jobs 5, 6, 12 and 15: tracking, cancelling, past bookings, the active-trips service, the trip store. */
@RunWith(AppRunner.class)
public class TripsTest {
	SQLiteDatabase db;

	@Before
	public void setUp() {
		CompanyServer.start();
		// Trip.getAllTrips reads this same writable database to check what the screens kept or
		// deleted.
		db = new DBManager(RuntimeEnvironment.getApplication()).getWritableDatabase();
	}

	/** Books a trip at the stand-in through the app's JSON client and saves it locally. */
	Trip bookAndSave(String phone) throws Exception {
		API api = new API();
		// nanoTime makes the email unique, so booking twice with the same phone registers two
		// separate users.
		JSONObject user = new JSONObject().put("email", phone + "-" + System.nanoTime() + "@example.com").put("name", "Pat")
				.put("password", "pw").put("password_confirmation", "pw").put("phone_number", phone).put("company_id", CompanyConfig.CompanyId);
		String token = api.post(URI.REGISTRATIONS, user).getJSONObject("data").getString("auth_token");
		Trip trip = ConfirmationActivityTest.trip();
		// The server guid is stored on the trip before saving, so the local row and the server
		// trip can be matched for tracking and cancelling.
		trip.setGuid(api.post(URI.BOOK_NOW + "?auth_token=" + token, trip.getJsonObj()).getJSONObject("data").getString("guid"));
		// save returns the row id as a long; setId takes an int.
		trip.setId((int) trip.save(db));
		return trip;
	}

	/**
	 * Kept so a test can drive the activity's lifecycle after setup, for example through destroy.
	 */
	ActivityController<TrackDriverActivity> tracking;

	TrackDriverActivity track(Trip trip) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), TrackDriverActivity.class)
				.putExtra("guid", trip.getGuid()).putExtra("trip_id", trip.getId());
		return (tracking = Robolectric.buildActivity(TrackDriverActivity.class, i).setup()).get();
	}

	/** The map's marker drawn with this icon. */
	static Marker marker(TrackDriverActivity a, int icon) {
		for (Marker m : a.map.getMarkers()) {
			// Returns the first marker with this icon, or null. Markers with no icon are skipped.
			if (m.getIcon() != null && m.getIcon().getResourceId() == icon) {
				return m;
			}
		}
		return null;
	}

	/**
	 * Timer.schedule throws IllegalStateException once the timer is cancelled or its thread has
	 * ended. A successful schedule therefore means the timer is still live. The one-hour delay
	 * keeps the empty probe task from running during the test.
	 */
	static boolean cancelled(Timer timer) {
		try {
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
				}
			}, 3_600_000);
			return false;
		} catch (IllegalStateException e) {
			return true;
		}
	}

	static String status(Trip trip) throws Exception {
		return dispatcher("trip?guid=" + trip.getGuid()).getJSONObject("data").getString("status");
	}

	@Test
	public void trackingWaitsThenShowsTheAssignedCarAndClosesWhenComplete() throws Exception {
		Trip trip = bookAndSave("5550101");
		TrackDriverActivity a = track(trip);
		waitFor(() -> "Waiting for Car No. ...".equals(a.tvTopMessage.getText().toString()));
		// The assign reply has the form "car|lat|lng". The pipe is escaped because split takes a
		// regex.
		String[] car = dispatcher("assign?guid=" + trip.getGuid()).getString("data").split("\\|");
		// Refresh forces a poll now instead of waiting for the timer.
		a.btnRefresh.performClick();
		waitFor(() -> ("Car " + car[0] + " is on the way").equals(a.tvTopMessage.getText().toString()));
		assertEquals(new LatLng(Double.parseDouble(car[1]), Double.parseDouble(car[2])), a.car);
		assertEquals(a.car, marker(a, R.drawable.black_car_front64).getPosition());
		// Later replies and location fixes move the car and the passenger.
		a.mGetCar.onTaskComplete("101|40.75|-73.99");
		assertEquals(new LatLng(40.75, -73.99), marker(a, R.drawable.black_car_front64).getPosition());
		shadowOf(PickupActivityTest.locationManager()).simulateLocation(PickupActivityTest.fix(40.7, -74.0));
		shadowOf(PickupActivityTest.locationManager()).simulateLocation(PickupActivityTest.fix(40.71, -74.01));
		// The GoogleMap stub requests location updates on the main looper, so the fixes arrive
		// only when it idles. After that the passenger marker sits at the latest fix.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(new LatLng(40.71, -74.01), marker(a, R.drawable.man).getPosition());
		// Once the trip is complete, the next poll closes the screen with a toast.
		dispatcher("complete?guid=" + trip.getGuid());
		a.btnRefresh.performClick();
		waitFor(a::isFinishing);
		assertEquals("Trip completed!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void leavingTrackingStopsItsPolling() throws Exception {
		TrackDriverActivity a = track(bookAndSave("5550106"));
		// Back is pressed, then the full lifecycle runs to destroy, after which the polling timer
		// must be cancelled.
		a.onBackPressed();
		tracking.pause().stop().destroy();
		assertTrue(cancelled(a.timer));
	}

	@Test
	public void voidedTripClosesTracking() throws Exception {
		Trip trip = bookAndSave("5550102");
		// The trip is voided before tracking opens, so the first poll already closes the screen.
		dispatcher("void?guid=" + trip.getGuid());
		TrackDriverActivity a = track(trip);
		waitFor(a::isFinishing);
		assertEquals("No cars available, trip canceled by Dispatcher", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cancelTripAsksThenCancelsAtTheServerAndDeletesTheLocalTrip() throws Exception {
		Trip trip = bookAndSave("5550103");
		TrackDriverActivity a = track(trip);
		a.btnCancelTrip.performClick();
		// The positive button confirms. Idling the main looper runs the work that the confirmation
		// posted.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
		// The local row may be deleted after the screen finishes, so the test waits.
		waitFor(() -> Trip.getAllTrips(db).isEmpty());
		assertEquals("CANCELLED", status(trip));
	}

	@Test
	public void pastBookingsListNewestFirstAndCancelRemovesOneFromListAndDb() throws Exception {
		Trip older = bookAndSave("5550104");
		// Same phone, booked second. The list shows it first.
		Trip newer = bookAndSave("5550104");
		PastBooksActivity p = Robolectric.buildActivity(PastBooksActivity.class).setup().get();
		assertEquals(2, p.lvBooks.getAdapter().getCount());
		assertEquals(newer.getGuid(), p.adapter.getItem(0).getGuid());
		View row = p.adapter.getView(0, null, p.lvBooks);
		// "1 Times Sq" is the destination of ConfirmationActivityTest.trip().
		assertEquals("1 Times Sq", ((TextView) row.findViewById(R.id.tvBookTo)).getText().toString());
		// A completed trip can't be cancelled: it stays.
		dispatcher("assign?guid=" + older.getGuid());
		dispatcher("complete?guid=" + older.getGuid());
		// Row 1 is the older trip, because the list is newest first.
		p.adapter.getView(1, null, p.lvBooks).findViewById(R.id.btnCancelBook).performClick();
		row.findViewById(R.id.btnCancelBook).performClick();
		waitFor(() -> p.adapter.getCount() == 1);
		assertEquals(older.getGuid(), p.adapter.getItem(0).getGuid());
		assertEquals(older.getGuid(), Trip.getAllTrips(db).get(0).getGuid());
		assertEquals(1, Trip.getAllTrips(db).size());
		assertEquals("CANCELLED", status(newer));
	}

	@Test
	public void activeTripsServiceToastsTheServersStatusAndStopsWithoutTrips() throws Exception {
		// Flags 0 and start id 1. With no saved trips, the service stops itself.
		ActiveTripsService idle = Robolectric.buildService(ActiveTripsService.class).create().startCommand(0, 1).get();
		assertTrue(shadowOf(idle).isStoppedBySelf());

		Trip trip = bookAndSave("5550105");
		dispatcher("void?guid=" + trip.getGuid());
		// A voided saved trip gives the dispatcher toast, and the service keeps running.
		ServiceController<ActiveTripsService> c = Robolectric.buildService(ActiveTripsService.class).create().startCommand(0, 2);
		waitFor(() -> "No cars available, trip canceled by Dispatcher".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(shadowOf(c.get()).isStoppedBySelf());

		// The timer is read by reflection so the test can check it.
		Field timer = ActiveTripsService.class.getDeclaredField("timer");
		timer.setAccessible(true);
		Timer first = (Timer) timer.get(c.get());
		// A second start must cancel the first timer; destroy then cancels the current one.
		c.startCommand(0, 3);
		assertTrue(cancelled(first));
		c.destroy();
		assertTrue(cancelled((Timer) timer.get(c.get())));
	}

	@Test
	public void tripStoreRoundTripsFieldsAndDeletesByIdAndGuid() throws Exception {
		Trip a = ConfirmationActivityTest.trip();
		a.setGuid("82-1-1");
		a.setCarId(6);
		a.setCarDescription("Honda Pilot");
		a.setCreditCard(true);
		// The pattern has no explicit locale. Seconds are included so the round trip keeps full
		// precision.
		a.setPickupDateTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2027-03-04 05:06:07"));
		long idA = a.save(db);
		Trip b = ConfirmationActivityTest.trip();
		b.setGuid("82-1-2");
		long idB = b.save(db);

		List<Trip> all = Trip.getAllTrips(db);
		// getAllTrips lists the newest row first, so row B, saved second, comes before row A.
		assertEquals(idB, all.get(0).getId());
		Trip loaded = all.get(1);
		assertEquals(idA, loaded.getId());
		assertEquals("12 Main St", loaded.getFrom());
		assertEquals(-73.9855, loaded.getToLng(), 1e-9);
		assertEquals(6, loaded.getCarId());
		assertEquals("Honda Pilot", loaded.getCarDescription());
		assertTrue(loaded.isCreditCard());
		assertEquals(a.getPickupDateTime(), loaded.getPickupDateTime());
		Locale locale = Locale.getDefault();
		// The trips are reloaded under a French default locale to check that the stored date still
		// parses. The finally block restores the locale for later tests.
		Locale.setDefault(Locale.FRANCE);
		try {
			assertEquals(a.getPickupDateTime(), Trip.getAllTrips(db).get(1).getPickupDateTime());
		} finally {
			Locale.setDefault(locale);
		}

		// A new Trip has no guid, so deleting by guid removes nothing and both rows remain.
		new Trip().deleteByGuid(db);
		assertEquals(2, Trip.getAllTrips(db).size());
		// One row is deleted by id and the other by guid.
		loaded.delete(db);
		all.get(0).deleteByGuid(db);
		assertTrue(Trip.getAllTrips(db).isEmpty());
	}

	@Test
	public void jsonClientAnswersNullWhenACallFails() {
		API api = new API();
		// A reachable endpoint gives an object even for an empty body.
		assertNotNull(api.post(URI.ESTIMATE_TRIP, new JSONObject()));
		// Port 1 on a host under the reserved example domain cannot answer. The failed call gives
		// null rather than throwing.
		assertNull(api.post("http://dispatch-host.example:1/", new JSONObject()));
	}

	@Test
	public void tripJsonUsesFlatKeysNumericFlagAndDropsMissingNotes() throws Exception {
		Trip t = ConfirmationActivityTest.trip();
		t.setCarId(2);
		t.setCreditCard(true);
		t.setPickupDateTime(new Date(0));
		JSONObject json = t.getJsonObj();
		// Keys are flat: "car.id" is one key, not a nested object.
		assertEquals(2, json.getInt("car.id"));
		assertEquals(1, json.getInt("credit_card"));
		// trip() sets no notes, so the key is left out entirely.
		assertFalse(json.has("notes"));
		// The expected text uses the same pattern, locale and time zone, so the check holds in any
		// zone.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(0)), json.getString("pickup_datetime"));
		assertEquals(40.7128, json.getDouble("from_lat"), 1e-9);
	}
}
