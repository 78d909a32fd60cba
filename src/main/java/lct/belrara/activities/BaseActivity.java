/*
 * Shared base for the app's screens. It inflates the main options menu and maps each item to the
 * screen it opens. It uses closeApp so that only a stop not caused by opening another screen
 * starts ActiveTripsService and finishes the activity. GCM registration runs in two background
 * steps: registerGCM gets an id from GoogleCloudMessaging and saves it, then sendRegIdToServer
 * posts that id with the auth token. A successful post is recorded in the passenger preferences.
 */
package lct.belrara.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import lct.belrara.app.R;
import lct.belrara.fragments.OpcionesPersonalesFragment;
import lct.belrara.utils.API;
import lct.belrara.utils.ActiveTripsService;
import lct.belrara.utils.Config;
import lct.belrara.utils.PrefConfig;
import lct.belrara.utils.URI;

import org.json.JSONObject;

/**
 * Base of every screen: the options menu, GCM registration, and the active-trips service started
 * when a screen closes the app.
 */
public class BaseActivity extends SherlockFragmentActivity {
	/**
	 * Preference keys for the saved registration id and for whether the server accepted it.
	 */
	private static final String REG_ID_KEY = "PASSENGER_REG_ID_KEY";
	private static final String REG_ID_SET_KEY = "PASSENGER_REG_ID_SET_KEY";

	// Menu id of this screen; choosing it again does nothing.
	protected int currentOption;
	// A screen that opens another sets this false first, so its onStop does not close the app.
	protected boolean closeApp = true;
	/**
	 * Set only when a new id arrives in registerGCM; sendRegIdToServer sends this value.
	 */
	protected String regId;
	/**
	 * Mirrors REG_ID_SET_KEY; registerGCM refreshes it, and so does the end of every send.
	 */
	protected boolean isRegIdSet;

	@Override
	protected void onStart() {
		super.onStart();
		// Reset on every start, so a screen that set closeApp false before opening another becomes
		// the closing screen again when the user returns to it.
		closeApp = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// When the user leaves the app instead of moving to another screen, the service starts and
		// this screen ends.
		if (closeApp) {
			startService(new Intent(this, ActiveTripsService.class));
			finish();
		}
	}

	private SharedPreferences passengerPrefs() {
		return getSharedPreferences(PrefConfig.PASSENGER_PREF_NAME, MODE_PRIVATE);
	}

	/**
	 * Returns the saved registration id, or null while a new one is requested in the background;
	 * the new id is saved and sent once it arrives.
	 */
	protected String registerGCM() {
		final SharedPreferences prefs = passengerPrefs();
		// Read before the id check, so callers see the server flag even when no request starts.
		isRegIdSet = prefs.getBoolean(REG_ID_SET_KEY, false);
		String saved = prefs.getString(REG_ID_KEY, null);
		// Only a missing id starts a request; a saved id is returned and is not sent again.
		if (saved == null) {
			new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... params) {
					try {
						return GoogleCloudMessaging.getInstance(BaseActivity.this).register(Config.GOOGLE_PROJECT_ID);
					} catch (Exception e) {
						e.printStackTrace();
						return null;
					}
				}

				@Override
				protected void onPostExecute(String id) {
					// A failed registration saves nothing, so the next call asks again.
					if (id != null) {
						prefs.edit().putString(REG_ID_KEY, id).commit();
						regId = id;
						sendRegIdToServer();
					}
				}
			}.execute();
		}
		return saved;
	}

	protected void sendRegIdToServer() {
		final SharedPreferences prefs = passengerPrefs();
		// Read on the calling thread; when no token is stored, an empty string is sent as it is.
		final String token = prefs.getString(PrefConfig.PASSENGER_AUTH_TOKEN_KEY, "");
		// Copied now, so a later change to regId does not alter the body being sent.
		final String id = regId;
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					JSONObject body = new JSONObject();
					body.put("reg_id", id);
					body.put("token", token);
					JSONObject json = new API().post(URI.SET_REGID, body);
					// Only a response with success true counts; a null response or any exception
					// gives false.
					return json != null && json.optBoolean("success");
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean success) {
				if (success) {
					prefs.edit().putBoolean(REG_ID_SET_KEY, true).commit();
				}
				// Re-read from preferences, so a failed send keeps whatever value was stored
				// before.
				isRegIdSet = prefs.getBoolean(REG_ID_SET_KEY, false);
			}
		}.execute();
	}

	protected void hideKeyboard() {
		View view = getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
			return true;
		}
		// Choosing the current screen's own item starts nothing.
		if (id == currentOption) {
			return true;
		}
		Class<?> screen;
		switch (id) {
		case R.id.book_taxi:
			screen = PickupActivity.class;
			break;
		case R.id.bookings:
			screen = PastBooksActivity.class;
			break;
		case R.id.estimate:
			screen = EstimatePickupActivity.class;
			break;
		case R.id.favorites:
			screen = FavoriteActivity.class;
			break;
		case R.id.personal_acc:
			screen = PersonalAccActivity.class;
			break;
		case R.id.change_password:
			screen = ChangePasswordActivity.class;
			break;
		case R.id.date_time:
			screen = DateTimeActivity.class;
			break;
		case R.id.personal_options:
			// Shown as a fragment over this screen's content, with a back stack entry; closeApp
			// stays true because no activity starts.
			getFragmentManager().beginTransaction()
					.replace(android.R.id.content, new OpcionesPersonalesFragment())
					.addToBackStack(null).commit();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
		// Must come before startActivity, so this screen's onStop neither finishes it nor starts
		// the service.
		closeApp = false;
		startActivity(new Intent(this, screen));
		return true;
	}
}
