/*
 * Drives the account screens through their views against the company server. It covers registering
 * and updating the passenger profile, changing the password, listing favorites, menu navigation
 * and BaseActivity's closeApp rule. Results are checked both in the passenger preferences the app
 * writes and in the server's own record, which dispatcher reads back. Server work is asynchronous,
 * so every step that depends on it waits through waitFor.
 */
package lct.belrara.activities;

import static lct.belrara.Passenger.dispatcher;
import static lct.belrara.Passenger.waitFor;
import static lct.belrara.Passenger.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import lct.belrara.AppRunner;
import lct.belrara.app.R;
import lct.belrara.fragments.OpcionesPersonalesFragment;
import lct.belrara.utils.ActiveTripsService;
import lct.belrara.utils.PrefConfig;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.CompanyServer;

/** Jobs 7, 8, 9, 13 and 14: personal account, change password, favorites, navigation, small screens. */
@RunWith(AppRunner.class)
public class AccountTest {
	/**
	 * The passenger preference file, the same one that BaseActivity and the screens read.
	 */
	SharedPreferences prefs;

	@Before
	public void setUp() {
		CompanyServer.start();
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences(PrefConfig.PASSENGER_PREF_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Reads the server's account for the auth token now stored; an empty token is sent when none
	 * exists.
	 */
	JSONObject account() throws Exception {
		return dispatcher("account?auth_token=" + prefs.getString(PrefConfig.PASSENGER_AUTH_TOKEN_KEY, "")).getJSONObject("data");
	}

	void save(PersonalAccActivity a, String name, String phone) {
		a.mEtPassengerName.setText(name);
		a.mEtPassengerPhone.setText(phone);
		// Clicks the button found by its label, as a passenger would.
		withText(a.getWindow().getDecorView(), "Save").performClick();
	}

	@Test
	public void personalAccountRegistersThenUpdatesAndRefusesMissingOrUnchangedData() throws Exception {
		PersonalAccActivity a = Robolectric.buildActivity(PersonalAccActivity.class).setup().get();
		// An empty name is refused on the spot with a toast, so no waiting is needed.
		save(a, "", "5550201");
		assertEquals("Passenger Name or Phone number is missing", ShadowToast.getTextOfLatestToast());

		// The first valid save creates the account and stores a generated email.
		save(a, "Kim Park", "5550201");
		waitFor(() -> "Passenger profile is updated".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(prefs.getString(PrefConfig.PASSENGER_EMAIL_KEY, "").endsWith("-D@taxi-booking.example"));
		assertEquals("5550201", account().getString("phone_number"));

		// Saving the same name and phone again is answered without a server round trip, so the
		// toast is read at once.
		save(a, "Kim Park", "5550201");
		assertEquals("Nothing's Changed", ShadowToast.getTextOfLatestToast());
		save(a, "Kim Park-Lee", "5550201");
		// Both the server and the local preference must take the new name, and each is polled on
		// its own.
		waitFor(() -> "Kim Park-Lee".equals(account().getString("name")));
		waitFor(() -> "Kim Park-Lee".equals(prefs.getString(PrefConfig.PASSENGER_NAME_KEY, "")));
	}

	@Test
	public void changePasswordChecksTheInputThenChangesItAtTheServer() throws Exception {
		PersonalAccActivity reg = Robolectric.buildActivity(PersonalAccActivity.class).setup().get();
		// Registering first gives the passenger a token and a stored password to change.
		save(reg, "Lou", "5550202");
		waitFor(() -> !prefs.getString(PrefConfig.PASSENGER_AUTH_TOKEN_KEY, "").isEmpty());
		String oldPass = prefs.getString(PrefConfig.PASSENGER_PASSWORD_KEY, "");

		ChangePasswordActivity c = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
		c.etCurrentPass.setText(oldPass);
		c.etNewPass.setText("n3w-pass");
		// The confirmation differs by one character while the current password is right, so only
		// the mismatch can be reported.
		c.etConfNewPass.setText("n3w-pas");
		c.btnChangePasswordAction.performClick();
		assertEquals("New Password and Confirmation Password must be the same", ShadowToast.getTextOfLatestToast());
		c.etConfNewPass.setText("n3w-pass");
		// Now the confirmation matches but the current password is wrong; the toast is read
		// without waiting, so this refusal happens before any server call.
		c.etCurrentPass.setText("not-it");
		c.btnChangePasswordAction.performClick();
		assertEquals("Current Password is incorrect", ShadowToast.getTextOfLatestToast());

		c.etCurrentPass.setText(oldPass);
		c.btnChangePasswordAction.performClick();
		waitFor(() -> "Password changed".equals(ShadowToast.getTextOfLatestToast()));
		// The new password must reach both the preferences and the server.
		assertEquals("n3w-pass", prefs.getString(PrefConfig.PASSENGER_PASSWORD_KEY, ""));
		assertEquals("n3w-pass", account().getString("password"));
	}

	@Test
	public void favoritesListTheirDescriptionAndAddress() {
		FavoriteActivity f = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
		// Row index 1 is the second favorite, whose description is Work.
		assertEquals(2, f.lvFavorites.getAdapter().getCount());
		// A null convertView forces FavoriteAdapter to inflate a fresh row.
		View row = f.lvFavorites.getAdapter().getView(1, null, f.lvFavorites);
		assertEquals("Work", ((TextView) row.findViewById(R.id.tvFavDesc)).getText().toString());
		assertEquals("100 Sample St, Example City, NY 00000", ((TextView) row.findViewById(R.id.tvFavAddress)).getText().toString());
	}

	@Test
	public void optionsMenuOpensEveryScreenAndHomeGoesBack() {
		PastBooksActivity p = Robolectric.buildActivity(PastBooksActivity.class).setup().get();
		int[] items = {R.id.book_taxi, R.id.estimate, R.id.favorites, R.id.personal_acc, R.id.change_password, R.id.date_time};
		Class<?>[] screens = {PickupActivity.class, EstimatePickupActivity.class, FavoriteActivity.class,
				PersonalAccActivity.class, ChangePasswordActivity.class, DateTimeActivity.class};
		for (int i = 0; i < items.length; i++) {
			shadowOf(p).clickMenuItem(items[i]);
			// getNextStartedActivity also removes the intent it returns, so each loop step sees
			// only its own start.
			assertEquals(screens[i].getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
		}
		shadowOf(p).clickMenuItem(R.id.bookings);
		// The screen's own menu item must start nothing.
		assertNull(shadowOf(p).getNextStartedActivity());

		shadowOf(p).clickMenuItem(R.id.personal_options);
		// The fragment commit is queued; idling the main looper applies it before the lookup.
		shadowOf(Looper.getMainLooper()).idle();
		OpcionesPersonalesFragment options = (OpcionesPersonalesFragment) p.getFragmentManager().findFragmentById(android.R.id.content);
		// The options fragment's preference screen must include the passenger phone entry.
		assertNotNull(options.findPreference(PrefConfig.PASSENGER_PHONE_KEY));

		shadowOf(p).clickMenuItem(android.R.id.home);
		assertTrue(p.isFinishing());
	}

	@Test
	public void closingTheAppStartsTheActiveTripsServiceButOpeningAScreenDoesNot() {
		ActivityController<FavoriteActivity> c = Robolectric.buildActivity(FavoriteActivity.class).setup();
		Activity f = c.get();
		// Opening bookings clears closeApp, so the stop that follows neither starts the service
		// nor finishes the screen.
		shadowOf(f).clickMenuItem(R.id.bookings);
		c.pause().stop();
		assertNull(shadowOf(f).getNextStartedService());
		assertFalse(f.isFinishing());
		// restart runs onStart, which sets closeApp back to true, so this second stop counts as
		// leaving the app.
		c.restart().resume().pause().stop();
		assertEquals(ActiveTripsService.class.getName(),
				shadowOf(f).getNextStartedService().getComponent().getClassName());
		assertTrue(f.isFinishing());
	}
}
