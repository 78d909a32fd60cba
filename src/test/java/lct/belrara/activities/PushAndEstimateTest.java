/*
 * Covers the estimate-only flow, push registration and turning pushed messages into notifications.
 * EstimatePickupActivity picks two map points like PickupActivity, then EstimateTripActivity shows
 * a price. The price is checked against the server's answer for the same trip JSON. Registration
 * saves a passenger so an auth token exists, then checks that the reg_id PickupActivity obtained
 * is on the server account and reused by ConfirmationActivity. push() runs the GCM receiver and
 * the intent service by hand and returns the resulting notification.
 */
package lct.belrara.activities;

import static lct.belrara.Passenger.dispatcher;
import static lct.belrara.Passenger.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import lct.belrara.AppRunner;
import lct.belrara.app.R;
import lct.belrara.models.Trip;
import lct.belrara.utils.API;
import lct.belrara.utils.URI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubserver.CompanyServer;
import stubserver.StandInGeocoder;

/** Jobs 10 and 11: the estimate flow, push registration and pushed messages. */
@RunWith(AppRunner.class)
@Config(shadows = StandInGeocoder.class)
public class PushAndEstimateTest {
	Context app;

	@Before
	public void setUp() {
		CompanyServer.start();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void estimateShowsTheServersPriceForTheChosenTripWithoutBooking() throws Exception {
		// These places have no city part, so addresses here are plain "12 Main St". Clearing drops
		// places added by other tests.
		StandInGeocoder.clearPlaces();
		StandInGeocoder.addPlace(40.7128, -74.0060, "12 Main St");
		StandInGeocoder.addPlace(40.7580, -73.9855, "1 Times Sq");
		EstimatePickupActivity e = Robolectric.buildActivity(EstimatePickupActivity.class).setup().get();
		// The booking buttons are hidden in the estimate flow.
		assertEquals(View.INVISIBLE, e.findViewById(R.id.lyBtn).getVisibility());
		e.map.click(PickupActivityTest.MAIN_ST);
		waitFor(() -> e.tvYes.getVisibility() == View.VISIBLE);
		e.tvYes.performClick();
		e.map.click(PickupActivityTest.TIMES_SQ);
		// Estimate is pressed only after the destination lookup has landed in the trip.
		waitFor(() -> "1 Times Sq".equals(e.mTrip.getTo()));
		e.findViewById(R.id.btnEstimate).performClick();

		Intent next = shadowOf(e).getNextStartedActivity();
		assertEquals(EstimateTripActivity.class.getName(), next.getComponent().getClassName());
		Trip trip = (Trip) next.getSerializableExtra("mTrip");
		assertEquals("12 Main St", trip.getFrom());
		EstimateTripActivity t = Robolectric.buildActivity(EstimateTripActivity.class, next).setup().get();
		waitFor(() -> t.mHasPrice);
		// The expected price is fetched from the server with the same trip JSON rather than
		// hard-coded. This holds only if the server prices the same input the same way.
		double price = new API().post(URI.ESTIMATE_TRIP, trip.getJsonObj()).getDouble("data");
		assertEquals(price, t.mPriceValue, 1e-9);
		// An estimate screen offers no booking.
		assertEquals(View.GONE, t.btnBookNow.getVisibility());
	}

	@Test
	public void bookingScreenRegistersForPushAndSendsTheIdOnce() throws Exception {
		PersonalAccActivity reg = Robolectric.buildActivity(PersonalAccActivity.class).setup().get();
		reg.mEtPassengerName.setText("Max");
		reg.mEtPassengerPhone.setText("5550301");
		// doSave is called directly with no view, not through a click.
		reg.doSave(null);
		SharedPreferences prefs = app.getSharedPreferences("PASSENGER_PREF_KEY", Context.MODE_PRIVATE);
		// PickupActivity is opened only once the token is saved, because the reg_id check below
		// looks up the account by that token.
		waitFor(() -> prefs.contains("PASSENGER_AUTH_TOKEN_KEY"));

		PickupActivity p = Robolectric.buildActivity(PickupActivity.class).setup().get();
		waitFor(() -> p.isRegIdSet);
		String token = prefs.getString("PASSENGER_AUTH_TOKEN_KEY", "");
		// The dispatcher reads the account that owns the token; its stored reg_id must be the one
		// PickupActivity got.
		assertEquals(p.regId, dispatcher("account?auth_token=" + token).getJSONObject("data").getString("reg_id"));
		ConfirmationActivity c = Robolectric.buildActivity(ConfirmationActivity.class,
				new Intent(app, ConfirmationActivity.class).putExtra("mTrip", new Trip())).setup().get();
		// The GoogleCloudMessaging stub returns a new random id on every register call. Matching
		// ids therefore show that ConfirmationActivity reused the stored id instead of registering
		// again.
		assertEquals(p.regId, c.regId);
		assertTrue(c.isRegIdSet);
	}

	Notification push(Intent gcm) {
		// The receiver is called directly. The service intent it starts is taken from the app's
		// started-services queue, and that intent is checked to target the notification service.
		new GcmBroadcastReceiver().onReceive(app, gcm);
		Intent handed = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(GCMNotificationIntentService.class.getName(), handed.getComponent().getClassName());
		// The service is only created; onHandleIntent runs synchronously on the test thread.
		Robolectric.buildIntentService(GCMNotificationIntentService.class, handed).create().get().onHandleIntent(handed);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Every push posts under the same notification id, so this returns the notification from
		// the latest push.
		return shadowOf(nm).getNotification(GCMNotificationIntentService.NOTIFICATION_ID);
	}

	static Intent message(String event) {
		// "result" picks the target screen: "A" and "O" open tracking with jobGuid as "guid", and
		// "M" opens LoginActivity.
		return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("result", event)
				.putExtra("jobGuid", "82-5550302-9").putExtra("eventName", "Car assigned").putExtra("message", "Car 101 is on the way");
	}

	@Test
	public void pushedMessagesBecomeNotificationsOpeningTrackingOrTheLauncher() {
		Notification n = push(message("A"));
		assertEquals("Car assigned", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Car 101 is on the way", n.extras.getString(Notification.EXTRA_TEXT));
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(TrackDriverActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("82-5550302-9", open.getStringExtra("guid"));
		// A second push with a new guid must carry the new guid, not the one from the first
		// notification.
		n = push(message("O").putExtra("jobGuid", "82-5550302-10"));
		assertEquals("82-5550302-10", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("guid"));

		n = push(message("M"));
		assertEquals(LoginActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		// The stub's getMessageType returns this extra, otherwise "gcm", so send_error takes the
		// error branch.
		n = push(message("A").putExtra("message_type", "send_error"));
		assertEquals("Error", n.extras.getString(Notification.EXTRA_TITLE));
	}
}
