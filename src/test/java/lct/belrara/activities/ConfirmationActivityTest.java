/*
 * Exercises ConfirmationActivity, opened by an intent that carries a Trip and the bookForLater
 * flag. It covers the background price estimate and its retry, and the checks on passenger data.
 * It also covers booking with an account created on the fly, saving the trip in the local database
 * and opening TrackDriverActivity. The date-then-time flow for later bookings is tested too, and
 * each booking is compared with what the company server stored, read back with dispatcher.
 */
package lct.belrara.activities;

import static lct.belrara.Passenger.dispatcher;
import static lct.belrara.Passenger.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.DialogFragment;

import java.util.List;

import lct.belrara.AppRunner;
import lct.belrara.models.Trip;
import lct.belrara.utils.DBManager;
import lct.belrara.utils.PrefConfig;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.CompanyServer;

/** Jobs 3 and 4: confirmation, price estimate, Book Now, book for later. */
@RunWith(AppRunner.class)
public class ConfirmationActivityTest {
	ConfirmationActivity activity;
	SharedPreferences prefs;

	@Before
	public void setUp() {
		CompanyServer.start();
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences(PrefConfig.PASSENGER_PREF_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * A fixed route with known coordinates, so the server's stored copy can be compared to the
	 * decimal.
	 */
	static Trip trip() {
		Trip t = new Trip();
		t.setFrom("12 Main St");
		t.setFromLat(40.7128);
		t.setFromLng(-74.0060);
		t.setTo("1 Times Sq");
		t.setToLat(40.7580);
		t.setToLng(-73.9855);
		return t;
	}

	void open(Trip trip, boolean later) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ConfirmationActivity.class)
				.putExtra("mTrip", trip).putExtra("bookForLater", later);
		activity = Robolectric.buildActivity(ConfirmationActivity.class, i).setup().get();
	}

	void passenger(String name, String phone) {
		activity.etPassengerName.setText(name);
		activity.etPassengerPhone.setText(phone);
	}

	/** Books and returns what the stand-in server stored for the trip that tracking opened with. */
	JSONObject bookAndTrack(String phone) throws Exception {
		activity.btnBookNow.performClick();
		// peekNextStartedActivity leaves the intent in place, so the next line can take it.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent track = shadowOf(activity).getNextStartedActivity();
		assertEquals(TrackDriverActivity.class.getName(), track.getComponent().getClassName());
		String guid = track.getStringExtra("guid");
		// The guid is the company id, the phone and a sequence number, for example 82-5551234-1
		// for phone 5551234.
		assertTrue(guid, guid.matches("82-" + phone + "-\\d+"));
		List<Trip> saved = Trip.getAllTrips(new DBManager(activity).getReadableDatabase());
		// Index 0 must be the latest booking, even when the test books twice, and its database id
		// is what tracking receives as trip_id.
		assertEquals(guid, saved.get(0).getGuid());
		assertEquals(saved.get(0).getId(), track.getIntExtra("trip_id", -1));
		return dispatcher("trip?guid=" + guid).getJSONObject("data");
	}

	DialogFragment dialog(String tag) {
		// Idling first lets queued dialog fragment transactions commit, so findFragmentByTag can
		// see the dialog.
		shadowOf(Looper.getMainLooper()).idle();
		return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	@Test
	public void bookNowRegistersBooksSavesTheTripAndOpensTracking() throws Exception {
		open(trip(), false);
		assertEquals("12 Main St", activity.etFrom.getText().toString());
		waitFor(() -> activity.mHasPrice);
		// Matches a dollar sign, whole dollars, a dot and one or two decimals, such as $12.5 or
		// $12.50.
		assertTrue(activity.tvPriceValue.getText().toString().matches("\\$\\d+\\.\\d{1,2}"));
		double sedanPrice = activity.mPriceValue;
		// Position 3 is sent as car id 4, described as Mini Van, as the assertions below check.
		activity.spTypeCar.setSelection(3);
		// A van costs more: the estimate follows the car type.
		waitFor(() -> activity.mHasPrice && activity.mPriceValue > sedanPrice);
		passenger("Ann Lee", "5551234");
		JSONObject booked = bookAndTrack("5551234");

		assertEquals("12 Main St", booked.getString("from"));
		assertEquals("1 Times Sq", booked.getString("to"));
		assertEquals(40.7128, booked.getDouble("from_lat"), 1e-9);
		assertEquals(-73.9855, booked.getDouble("to_lng"), 1e-9);
		assertEquals(4, booked.getInt("car.id"));
		assertEquals("Mini Van", booked.getString("car.description"));
		// The price sent is the one shown after the car change, not the first estimate.
		assertEquals(activity.mPriceValue, booked.getDouble("price"), 1e-9);
		String token = prefs.getString(PrefConfig.PASSENGER_AUTH_TOKEN_KEY, "");
		JSONObject account = dispatcher("account?auth_token=" + token).getJSONObject("data");
		assertEquals("Ann Lee", account.getString("name"));
		// The confirmation screen closes once tracking opens.
		assertTrue(activity.isFinishing());

		// Each generated account gets a password of its own.
		String password = prefs.getString(PrefConfig.PASSENGER_PASSWORD_KEY, "");
		assertEquals(password, account.getString("password"));
		// Clearing the preferences drops the stored account, so the next booking creates a new
		// one.
		prefs.edit().clear().commit();
		open(trip(), false);
		passenger("Bo Chan", "5551235");
		bookAndTrack("5551235");
		assertNotEquals(password, prefs.getString(PrefConfig.PASSENGER_PASSWORD_KEY, ""));
	}

	@Test
	public void missingNameSendsNothingAndARefusedBookingShowsTheServersReason() throws Exception {
		open(trip(), false);
		passenger("", "5551234");
		activity.btnBookNow.performClick();
		// Refused before any request, so the toast is checked without waiting.
		assertEquals("Passenger Name or Phone number is missing", ShadowToast.getTextOfLatestToast());

		// The preferences now hold a complete account whose token the server does not know, so the
		// booking reaches the server and is refused there.
		prefs.edit().putString(PrefConfig.PASSENGER_NAME_KEY, "Ann").putString(PrefConfig.PASSENGER_PHONE_KEY, "5551234")
				.putString(PrefConfig.PASSENGER_EMAIL_KEY, "ann@example.com").putString(PrefConfig.PASSENGER_PASSWORD_KEY, "pw")
				.putString(PrefConfig.PASSENGER_AUTH_TOKEN_KEY, "unknown-token").commit();
		passenger("Ann", "5551234");
		activity.btnBookNow.performClick();
		waitFor(() -> "Invalid token".equals(ShadowToast.getTextOfLatestToast()));
		// A refused booking must not open tracking.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void failedEstimateOffersTryAgainAndATapRetries() throws Exception {
		Trip t = trip();
		// A NaN latitude makes the estimate fail, and the price view then offers Try again.
		t.setFromLat(Double.NaN);
		open(t, false);
		waitFor(() -> "Try again".equals(activity.tvPriceValue.getText().toString()));
		// The activity's own trip is corrected in place, so the retry uses the new coordinate.
		activity.mTrip.setFromLat(40.7128);
		// Tapping the price text is what retries the estimate.
		activity.tvPriceValue.performClick();
		waitFor(() -> activity.mHasPrice);
		assertTrue(activity.tvPriceValue.getText().toString().startsWith("$"));
	}

	@Test
	public void bookForLaterAsksDateThenTimeAndSendsThePickupTime() throws Exception {
		open(trip(), true);
		assertEquals("Book for Later", activity.btnBookNow.getText().toString());
		// A later booking opens the date picker as soon as the screen starts, under the tag
		// datePicker.
		DatePickerDialog date = (DatePickerDialog) dialog("datePicker").getDialog();
		// Months count from 0, so 0 is January and the button shows month 1.
		date.updateDate(2027, 0, 15);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idle so any work queued by the date listener runs before the button text is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1/15/2027", activity.btnPickupDate.getText().toString());
		// The time picker follows the date; the passenger closes it without a time.
		dialog("timePicker").dismiss();
		shadowOf(Looper.getMainLooper()).idle();

		passenger("Bo Chan", "5559876");
		activity.btnBookNow.performClick();
		// Booking with a date but no time is refused without a server call.
		assertEquals("Please select the time, and then book the trip.", ShadowToast.getTextOfLatestToast());
		TimePickerDialog time = (TimePickerDialog) dialog("timePicker").getDialog();
		time.updateTime(18, 5);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// 18:05 is shown in 12-hour form as 06:05 PM.
		assertEquals("06:05 PM", activity.btnPickupTime.getText().toString());

		JSONObject booked = bookAndTrack("5559876");
		// Only the date, hour and minute are compared, because the seconds are not fixed.
		assertTrue(booked.getString("pickup_datetime"), booked.getString("pickup_datetime").startsWith("2027-01-15 18:05:"));
	}
}
