/*
 * Boots the app in Robolectric, with the company server running, and checks the manifest wiring.
 * The launcher activity must start PickupActivity at once, and that screen must show the pickup
 * title, the map and the booking button. Every declared activity must also open and reach the
 * screen.
 */
package lct.belrara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import lct.belrara.activities.PickupActivity;
import lct.belrara.models.Trip;
import lct.belrara.utils.CompanyConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubserver.CompanyServer;
import stubserver.StandInGeocoder;

/** The start, as the README's start command runs it: the launcher from the manifest opens booking. */
@RunWith(AppRunner.class)
@Config(shadows = StandInGeocoder.class)
public class StartTest {

	@Before
	public void setUp() {
		// Started before each test, before any activity is built.
		CompanyServer.start();
	}

	@SuppressWarnings("unchecked")
	@Test
	public void launcherOpensTheBookingScreen() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Guards the company id; the guids used here and in the booking tests begin with this
		// number.
		assertEquals(82, CompanyConfig.CompanyId);
		// The launcher comes from the manifest's launch intent, so the test follows whichever
		// activity the manifest declares.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity login = Robolectric.buildActivity(launcher, launch).setup().get();
		// Robolectric only records the start and does not open the next screen, so that screen is
		// built by hand below.
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(PickupActivity.class.getName(), next.getComponent().getClassName());

		PickupActivity pickup = Robolectric.buildActivity(PickupActivity.class, next).setup().get();
		String screen = Passenger.screen(pickup);
		System.out.println("Launcher: " + launcher.getName() + " opened:\n" + screen);
		// The assertion message is the whole screen dump, so a failure shows what was on screen.
		assertTrue(screen, screen.contains("Title: Set Pickup Location"));
		assertTrue(screen, screen.contains("Map (stand-in)"));
		assertTrue(screen, screen.contains("Book Taxi"));
	}

	@Test
	public void everyActivityOfTheManifestOpens() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ActivityInfo[] activities = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
		// Adding or removing an activity in the manifest means updating this number.
		assertEquals(11, activities.length);
		for (ActivityInfo info : activities) {
			Intent intent = new Intent().setClassName(app, info.name)
					.putExtra("mTrip", new Trip()).putExtra("guid", "82-5550100-1");
			@SuppressWarnings("unchecked")
			Activity activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(info.name), intent).setup().get();
			// isShown is true only when the decor view and its parents are visible and attached,
			// meaning the screen reached a visible state.
			assertTrue(info.name, activity.getWindow().getDecorView().isShown());
		}
	}
}
