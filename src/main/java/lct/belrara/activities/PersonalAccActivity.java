/*
 * Edits the passenger's name and phone and keeps them in sync with a server account whose details
 * are stored in SharedPreferences. onCreate fills the fields from saved values and the device line
 * number. doSave starts UpdateProfileTask, whose onPreExecute checks the input and chooses between
 * registering a new account, editing the existing one or cancelling. doInBackground posts JSON to
 * the matching URL, and onPostExecute writes the submitted credentials and the returned token back
 * to the preferences, where the next save reads them.
 */
package lct.belrara.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.UUID;

import lct.belrara.JSON.UrlJsonAsyncTask;
import lct.belrara.app.R;
import lct.belrara.utils.CompanyConfig;
import lct.belrara.utils.PrefConfig;
import lct.belrara.utils.URI;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class PersonalAccActivity extends BaseActivity {
	
	SharedPreferences mPreferences;
	EditText mEtPassengerName;
	EditText mEtPassengerPhone;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_personal_account);
		
		mPreferences = getSharedPreferences(PrefConfig.PASSENGER_PREF_NAME,
				Context.MODE_PRIVATE);
		
		mEtPassengerName = (EditText) findViewById(R.id.etPassengerName);
		mEtPassengerPhone = (EditText) findViewById(R.id.etPassengerPhone);		
		
		////// get passenger registered info //////////////
		mEtPassengerName.setText(mPreferences.getString(
						PrefConfig.PASSENGER_NAME_KEY, ""));
		TelephonyManager telephonyManager;
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String phoneNumber = telephonyManager.getLine1Number();
		// fall back to the saved phone number and let the user edit it
		if (TextUtils.isEmpty(phoneNumber))
		{
			phoneNumber = mPreferences.getString(PrefConfig.PASSENGER_PHONE_KEY, "");
			mEtPassengerPhone.setEnabled(true);
		}else {
			// A number read from the device is shown locked, so a save always submits that number.
			mEtPassengerPhone.setEnabled(false);
		}
		mEtPassengerPhone.setText(phoneNumber);
	}
	
	public void doSave(View view)
	{
		// Runs on THREAD_POOL_EXECUTOR rather than the default serial executor, so it does not
		// queue behind other AsyncTasks.
		new UpdateProfileTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private class UpdateProfileTask extends
			UrlJsonAsyncTask {
		
		private String mUserEmail;
		private String mUserPassword;
		private String mUserName;
		private String mUserPhone;
		private String mAuthToken;
		/**
		 * Set when the typed name or phone differs from the saved value. It decides whether a
		 * registered user's save is sent at all.
		 */
		private boolean mIsUserInfoChanged;

		public UpdateProfileTask(Context context) {
			super(context);
			
		}
		
		@Override
		protected void onPreExecute() {
			
			///// get profile info from preference settings	/////
			mUserEmail = mPreferences.getString(PrefConfig.PASSENGER_EMAIL_KEY, "");
			mUserPassword = mPreferences.getString(PrefConfig.PASSENGER_PASSWORD_KEY, "");
			mAuthToken = mPreferences.getString(PrefConfig.PASSENGER_AUTH_TOKEN_KEY, "");
			mUserPhone = mEtPassengerPhone.getText().toString();
			mUserName = mEtPassengerName.getText().toString();
			if (!mUserPhone.equals(mPreferences.getString(PrefConfig.PASSENGER_PHONE_KEY, "")) 
					|| !mUserName.equals(mPreferences.getString(PrefConfig.PASSENGER_NAME_KEY, "")))
				mIsUserInfoChanged = true;
			
			if (TextUtils.isEmpty(mUserPhone) || TextUtils.isEmpty(mUserName))
			{
				Toast.makeText(PersonalAccActivity.this, "Passenger Name or Phone number is missing", Toast.LENGTH_LONG).show();
				// Cancelling in onPreExecute means AsyncTask sends no request and never calls
				// onPostExecute for this run. The base onPreExecute is also skipped on this path.
				cancel(false);
			}
			else 
			{
				///// if user email or password is empty: generate a unique email and a random password for user	/////
				if (TextUtils.isEmpty(mAuthToken) || TextUtils.isEmpty(mUserEmail) || TextUtils.isEmpty(mUserPassword))
				{  
					// A missing token, email or password counts as having no usable account. Fresh
					// credentials are generated and the token is cleared, which forces
					// registration even when name and phone are unchanged.
					mUserEmail = PrefConfig.generateUniqueEmail();
					mUserPassword = UUID.randomUUID().toString();
					mAuthToken = "";
				}
				///// if user already registered and nothing has changed: inform and cancel	/////
				if (!TextUtils.isEmpty(mAuthToken) && !mIsUserInfoChanged)
				{
					Toast.makeText(PersonalAccActivity.this, "Nothing's Changed", Toast.LENGTH_LONG).show();
	        		cancel(false);
				}
				else // update user profile
				{
					hideKeyboard();
					// The base pre-execute step runs only when a request will be sent. After it,
					// progressDialog is set so that taps outside cannot dismiss it.
					super.onPreExecute();            
					progressDialog.setCanceledOnTouchOutside(false);
				}
			}
		}
		
		@Override
		protected JSONObject doInBackground(String... urls) {			
			
			JSONObject json = new JSONObject();			
			try {
				// Preset failure result. Any exception below, including a status of 300 or more
				// rejected by BasicResponseHandler, returns this object, so onPostExecute shows
				// the retry message.
				json.put("success", false);
				json.put("info", "Something went wrong. Retry!");
				JSONObject userObj = new JSONObject();    	
				String url;
				// An empty token selects registration with flat keys. Otherwise the edit URL is
				// used with user.-prefixed keys plus oldEmail and token, all built from the stored
				// credentials.
				boolean isNewUser = TextUtils.isEmpty(mAuthToken);
				if (isNewUser) {
					url = URI.REGISTRATIONS;
					userObj.put("email", mUserEmail);
					userObj.put("name", mUserName);
					userObj.put("password", mUserPassword);
					userObj.put("password_confirmation", mUserPassword);
					userObj.put("phone_number", mUserPhone);
					userObj.put("company_id", CompanyConfig.CompanyId);					
				}
				else {
					url = URI.EDIT;
					userObj.put("oldEmail", mUserEmail);
					userObj.put("user.email", mUserEmail);
					userObj.put("user.name", mUserName);
					userObj.put("user.password", mUserPassword);
					userObj.put("user.password_confirmation", mUserPassword);
					userObj.put("user.phone_number", mUserPhone);
					userObj.put("user.company_id", CompanyConfig.CompanyId);					
					userObj.put("token", mAuthToken);
				}				    
				
				DefaultHttpClient client = new DefaultHttpClient();
				HttpPost post = new HttpPost(url);
				StringEntity se = new StringEntity(userObj.toString());
				post.setEntity(se);
				post.setHeader("Accept", "application/json");
				post.setHeader("Content-Type", "application/json");
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				// The whole response text replaces json, so its success, info and data fields
				// drive onPostExecute.
				String response = client.execute(post, responseHandler);
				json = new JSONObject(response);					
			} catch (Throwable e) {
				e.printStackTrace();
			} 
			
			return json;		        
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			try {
				if (json.getBoolean("success")) {
					
					//// save user info and token to preference settings /////					
					String token = json.getJSONObject("data").getString("auth_token");					
					SharedPreferences.Editor editor = mPreferences.edit();
					editor.putString(PrefConfig.PASSENGER_NAME_KEY, mUserName);
					editor.putString(PrefConfig.PASSENGER_PHONE_KEY, mUserPhone);
					editor.putString(PrefConfig.PASSENGER_EMAIL_KEY, mUserEmail);
					editor.putString(PrefConfig.PASSENGER_PASSWORD_KEY, mUserPassword);
					editor.putString(PrefConfig.PASSENGER_AUTH_TOKEN_KEY, token);
					editor.commit();
					Toast.makeText(context, "Passenger profile is updated", Toast.LENGTH_LONG).show();
				}	
				
				else{
					Toast.makeText(context, json.getString("info"), Toast.LENGTH_LONG).show();
				}	
				
			} catch (Throwable e) {
				// A missing data object or auth_token ends up here and shows the exception
				// message; nothing is saved in that case.
				Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
			} finally {
				// Placed in finally so the base step runs after success, failure and parse errors
				// alike.
				super.onPostExecute(json);
			}
		}
	}
	
}
