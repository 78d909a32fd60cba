/*
 * Changes the passenger's password after two local checks: the new value must match its
 * confirmation, and the current value must equal the password stored in preferences.
 * ChangePasswordTask then resends the stored profile with the new password to the edit endpoint.
 * Only when the server reports success does it write the new password back to preferences.
 * Failures show the server's info text or a generic retry message.
 */
package lct.belrara.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;

import lct.belrara.JSON.UrlJsonAsyncTask;
import lct.belrara.app.R;
import lct.belrara.utils.API;
import lct.belrara.utils.CompanyConfig;
import lct.belrara.utils.PrefConfig;
import lct.belrara.utils.URI;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends BaseActivity{
	Context context = this;
	EditText etCurrentPass;
	EditText etNewPass;
	EditText etConfNewPass;
	Button btnChangePasswordAction;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		etCurrentPass = (EditText) findViewById(R.id.etCurrentPassword);
		etNewPass = (EditText) findViewById(R.id.etNewPass);
		etConfNewPass = (EditText) findViewById(R.id.etConfNewPass);
		
		btnChangePasswordAction = (Button) findViewById(R.id.btnChangePasswordAction);
		btnChangePasswordAction.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String newPass = etNewPass.getText().toString();
				String newPassConf = etConfNewPass.getText().toString();
				// The checks run in order and stop at the first failure, so no request is sent
				// unless both pass.
				if(!newPass.equals(newPassConf)){
					Toast.makeText(context, "New Password and Confirmation Password must be the same", Toast.LENGTH_LONG).show();
					return;
				}
				SharedPreferences prefs = getSharedPreferences(PrefConfig.PASSENGER_PREF_NAME, Context.MODE_PRIVATE);
				// The current password is compared only with the locally stored copy, not with the
				// server.
				if(!etCurrentPass.getText().toString().equals(prefs.getString(PrefConfig.PASSENGER_PASSWORD_KEY, ""))){
					Toast.makeText(context, "Current Password is incorrect", Toast.LENGTH_LONG).show();
					return;
				}
				// Runs on the shared thread pool executor instead of AsyncTask's default one.
				new ChangePasswordTask(context, prefs, newPass).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}

			
		});


	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds no menu items.
		return true;
	}

	/**
	 * Sends the new password through the same edituser call as PersonalAccActivity and saves it on
	 * success.
	 */
	private class ChangePasswordTask extends UrlJsonAsyncTask {
		private final SharedPreferences prefs;
		private final String newPass;

		public ChangePasswordTask(Context context, SharedPreferences prefs, String newPass) {
			super(context);
			this.prefs = prefs;
			this.newPass = newPass;
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			// The stored email goes in as both oldEmail and user.email, so the account keeps its
			// address; name, phone and token also come from preferences, and only the password
			// fields carry new data.
			JSONObject userObj = new JSONObject();
			try {
				String token = prefs.getString(PrefConfig.PASSENGER_AUTH_TOKEN_KEY, "");
				String email = prefs.getString(PrefConfig.PASSENGER_EMAIL_KEY, "");
				userObj.put("oldEmail", email);
				userObj.put("user.email", email);
				userObj.put("user.name", prefs.getString(PrefConfig.PASSENGER_NAME_KEY, ""));
				userObj.put("user.password", newPass);
				userObj.put("user.password_confirmation", newPass);
				userObj.put("user.phone_number", prefs.getString(PrefConfig.PASSENGER_PHONE_KEY, ""));
				userObj.put("user.company_id", CompanyConfig.CompanyId);
				userObj.put("token", token);
				return new API().post(URI.EDIT, userObj);
			} catch (JSONException e) {
				e.printStackTrace();
				// A null result makes onPostExecute show the generic retry message.
				return null;
			}
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			super.onPostExecute(json);
			if (json != null && json.optBoolean("success")) {
				// Saved only after the server reports success, so the next current-password check
				// here and later bookings read the new value.
				prefs.edit().putString(PrefConfig.PASSENGER_PASSWORD_KEY, newPass).commit();
				Toast.makeText(context, "Password changed", Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(context, json == null ? "Something went wrong. Retry!" : json.optString("info"), Toast.LENGTH_LONG).show();
			}
		}
	}
}
