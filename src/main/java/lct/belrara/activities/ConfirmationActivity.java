/*
 * Lets the passenger review a Trip passed in the intent and choose a car type. When booking for
 * later, it also takes a pickup date and time, then books the trip with the server. Each car
 * selection, or a tap on a failed price, starts a price estimate through EstimateTripTask, and
 * mEstimateId lets only the newest estimate update the screen. BookTripTask first gets an auth
 * token by registering a new account or updating the stored one, then posts the trip with the
 * estimated price when one is known. On success the trip is saved to the local database and
 * TrackDriverActivity takes over with its guid and the saved id.
 */
package lct.belrara.activities;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;

import lct.belrara.JSON.UrlJsonAsyncTask;
import lct.belrara.app.R;
import lct.belrara.models.Car;
import lct.belrara.models.Trip;
import lct.belrara.utils.CompanyConfig;
import lct.belrara.utils.DBManager;
import lct.belrara.utils.DatePickerFragment;
import lct.belrara.utils.PrefConfig;
import lct.belrara.utils.SpinnerAdapter;
import lct.belrara.utils.TimePickerFragment;
import lct.belrara.utils.URI;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmationActivity extends BaseActivity implements View.OnClickListener{
	Trip mTrip;
	Spinner spTypeCar;
	List<Car> carData;
	SpinnerAdapter adapter;
	EditText etFrom;
	EditText etTo;
	EditText etNotes;
	EditText etPassengerName;
	EditText etPassengerPhone;
	Button btnPickupDate;
	Button btnPickupTime;
	Button btnBookNow;
	TextView tvPickupDate;
	TextView tvPickupTime;
	TextView tvPriceTitle;
	TextView tvPriceValue;
	ProgressBar progressBarEstimatePrice;
	Calendar dateTime;
	SherlockDialogFragment dateDialog;
	SherlockDialogFragment timeDialog;
	boolean bookForLater = false;
	Context context = this;
	DBManager dbManager;
	TelephonyManager telephonyManager;
	SQLiteDatabase db;
	SharedPreferences mPreferences;
	/**
	 * True only after an estimate succeeded; a car change resets it, and BookTripTask sends
	 * mPriceValue only while it is true.
	 */
	boolean mHasPrice;
	double mPriceValue;
	/**
	 * Counter bumped by every startEstimateTrip call; estimate tasks and delayed callbacks compare
	 * their captured copy with it to drop stale results.
	 */
	int mEstimateId;
	/**
	 * Starts a new thread for every task, so a booking or estimate does not queue behind other
	 * AsyncTasks.
	 */
	private final Executor mLongRunningExecutor = new Executor() {
	    @Override
	    public void execute(final Runnable runnable) {
	        new Thread(runnable).start();
	    }
	};
	
	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirmation); 
        mPreferences = getSharedPreferences(PrefConfig.PASSENGER_PREF_NAME, Context.MODE_PRIVATE);
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        
        dbManager = new DBManager(context);
        db = dbManager.getWritableDatabase(); 
         
        Intent intent = getIntent();
		// The Trip must be in the intent; its from and to are read below without a null check.
		mTrip = (Trip) intent.getSerializableExtra("mTrip");
		bookForLater = intent.getBooleanExtra("bookForLater",false);
		
		dateTime = Calendar.getInstance();
		DatePickerDialog.OnDateSetListener ondateSet = new DatePickerDialog.OnDateSetListener() {
		
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				
				// monthOfYear is zero-based, so the label adds one: monthOfYear 0 with day 5 shows
				// as 1/5/ followed by the year.
				dateTime.set(year, monthOfYear, dayOfMonth);
				btnPickupDate.setText(Integer.toString(monthOfYear+1) + "/" +Integer.toString(dayOfMonth) + "/" +Integer.toString(year));
				
				// Chains straight into the time picker while the time button still shows its
				// unpicked "Select Time" text; the booking click checks the same text.
				if(btnPickupTime.getText().toString().equals("Select Time")){
					timeDialog.show(getSupportFragmentManager(), "timePicker");
				}
				
			}
		};
		TimePickerDialog.OnTimeSetListener onTimeSet = new TimePickerDialog.OnTimeSetListener() {

			
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				String AM_PM ;
				
				// hourOfDay is 0-23, so it has to go into the 24-hour field
				dateTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
				dateTime.set(Calendar.MINUTE, minute);
				
		        // Builds a 12-hour label while dateTime keeps the 24-hour value: hour 0 shows as
		        // 12 AM, 12 stays 12 PM, and 13 becomes 01 PM.
		        if(hourOfDay < 12) {
		            AM_PM = "AM";
		            if(hourOfDay == 0)
		            	hourOfDay = 12;
		        } else {
		        	AM_PM = "PM";
		        	if(hourOfDay != 12)
		        		hourOfDay -= 12;
		        }

				btnPickupTime.setText(String.format("%02d", hourOfDay)+":" +String.format("%02d", minute)  + " " + AM_PM );
			}
		};
        dateDialog = new DatePickerFragment(context, ondateSet);
		timeDialog = new TimePickerFragment(context, onTimeSet);	 
		
		etPassengerName = (EditText) findViewById(R.id.etPassengerName);
		etPassengerPhone = (EditText) findViewById(R.id.etPassengerPhone);
		etFrom = (EditText) findViewById(R.id.etFrom);
		etTo = (EditText) findViewById(R.id.etTo);
		etNotes = (EditText) findViewById(R.id.etNotes);
		btnPickupDate = (Button) findViewById(R.id.btnPickupDate);
		btnPickupTime = (Button) findViewById(R.id.btnPickupTime);
		tvPickupDate = (TextView) findViewById(R.id.tvPickupDate);
		tvPickupTime = (TextView) findViewById(R.id.tvPickupTime);
		btnBookNow = (Button) findViewById(R.id.btnBookNow);
		spTypeCar = (Spinner) findViewById(R.id.spTypeOfCar);
		tvPriceTitle = (TextView)findViewById(R.id.tvPriceTitle);
		tvPriceValue = (TextView)findViewById(R.id.tvPriceValue);
		progressBarEstimatePrice =  (ProgressBar) findViewById(R.id.progressBarEstimatePrice);
		
		etFrom.setText(mTrip.getFrom());
		etTo.setText(mTrip.getTo());
		etPassengerName.setText(mPreferences.getString(PrefConfig.PASSENGER_NAME_KEY, ""));
	
		
		// A number reported by the SIM is shown and locked; with none, the stored phone fills the
		// field and it stays editable.
		String phoneNumber = telephonyManager.getLine1Number();
		if(TextUtils.isEmpty(phoneNumber)){
			phoneNumber = mPreferences.getString(PrefConfig.PASSENGER_PHONE_KEY, "");
			etPassengerPhone.setEnabled(true);
		}
		else
			etPassengerPhone.setEnabled(false);
		
		etPassengerPhone.setText(phoneNumber);
		
		View.OnClickListener oclPickup = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int id = v.getId();
				if(id == R.id.btnPickupDate){
					dateDialog.show(getSupportFragmentManager(), "datePicker");
				}
					
				else if(id == R.id.btnPickupTime){
					timeDialog.show(getSupportFragmentManager(), "timePicker");
				}
			}
		};
		btnPickupDate.setOnClickListener(oclPickup);
		btnPickupTime.setOnClickListener(oclPickup);
		// An immediate booking hides the pickers; a later one relabels the button and opens the
		// date dialog at once, which then leads to the time dialog.
		if(!bookForLater)
		{
			btnPickupDate.setVisibility(View.GONE);
			btnPickupTime.setVisibility(View.GONE);
			tvPickupDate.setVisibility(View.GONE);
			tvPickupTime.setVisibility(View.GONE);
		}
		else{
			btnBookNow.setText("Book for Later");
			dateDialog.show(getSupportFragmentManager(), "datePicker");
		}
		
		btnBookNow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mTrip.setCreditCard(false);
				mTrip.setFrom(etFrom.getEditableText().toString());
				mTrip.setTo(etTo.getEditableText().toString());
				mTrip.setNotes(etNotes.getEditableText().toString());
				
				// A later booking cannot be sent until a time was picked; the time dialog reopens
				// instead.
				if(bookForLater && btnPickupTime.getText().toString().equals("Select Time")){
					Toast.makeText(context, "Please select the time, and then book the trip.", Toast.LENGTH_LONG).show();
					timeDialog.show(getSupportFragmentManager(), "timePicker");
				}
				else{
					// A later booking uses the chosen calendar value; an immediate one is stamped
					// with the current time of the tap.
					if(bookForLater)
						mTrip.setPickupDateTime(dateTime.getTime());
					else
						mTrip.setPickupDateTime(new Date());
					doTripTask(mTrip);
				}
			}
		});
		
		populateCars();
		// Spinner positions index straight into carData, which onItemSelected relies on.
		adapter = new SpinnerAdapter(this, R.layout.spinner_cartype_row, carData);
		spTypeCar.setAdapter(adapter);
		
		spTypeCar.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parentView,
					View v, int position, long id) {
				Car mCar = carData.get(position);
				mTrip.setCarId(mCar.getId());
				mTrip.setCarDescription(mCar.getName());
				// the price depends on the car type: estimate again
				mHasPrice = false;
				startEstimateTrip(false);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
				
			}
		});
		
		tvPriceValue.setOnClickListener(this);
		
		// Starts the first estimate; if the spinner also reports a selection, the newer call wins
		// through mEstimateId.
		startEstimateTrip(false); 
	}
	protected void startEstimateTrip(boolean b) {
		// Incremented on both branches, so a pending task or flash from an earlier call sees a
		// different id and leaves the views alone.
		mEstimateId++;
		if(mHasPrice) {
			// a price is already known: only show a short loading flash
			tvPriceValue.setVisibility(View.INVISIBLE);
			progressBarEstimatePrice.setVisibility(View.VISIBLE);
			final int id = mEstimateId;
			// After 500 ms the price reappears, unless another call has bumped mEstimateId in the
			// meantime and now owns the views.
			new Handler(getMainLooper()).postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if(mEstimateId == id){
						tvPriceValue.setVisibility(View.VISIBLE);
						progressBarEstimatePrice.setVisibility(View.INVISIBLE);
					}
				}
			}, 500);
		}
		else {
			// The task copies mEstimateId in its constructor, after the increment above.
			new EstimateTripTask(this).executeEstimateTrip();
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
		// Gets regId from registerGCM and calls sendRegIdToServer only when an id exists and
		// isRegIdSet is still false.
		regId = registerGCM();
		if (regId != null && !isRegIdSet) {
			sendRegIdToServer();
		}
	}
	private void populateCars() {
		carData = Car.getAllCars();
	}

	/**
	 * The booking runs on mLongRunningExecutor, with its loading message set before execution.
	 */
	protected void doTripTask(Trip trip) {
		BookTripTask bookTrip = new BookTripTask(this);
		bookTrip.setMessageLoading("Booking Trip...");
		bookTrip.executeOnExecutor(mLongRunningExecutor);
	}
	private class BookTripTask extends UrlJsonAsyncTask{
		
		/**
		 * Set when the entered name or phone differs from the stored profile; this forces
		 * getOrRequestAuthToken to update the account even when a token exists.
		 */
		private boolean mIsUserInfoChanged;
		private String mAuthToken;
		private String mUserPhone;
		private String mUserEmail;
		private String mUserPassword;
		private String mUserName;

		public BookTripTask(Context context) {
			super(context);
		}
		@Override
		protected void onPreExecute() {
			// Preferences and form fields are read here on the UI thread, before doInBackground
			// needs them.
			mUserEmail = mPreferences.getString(PrefConfig.PASSENGER_EMAIL_KEY, "");
			mUserPassword = mPreferences.getString(PrefConfig.PASSENGER_PASSWORD_KEY, "");
			mAuthToken = mPreferences.getString(PrefConfig.PASSENGER_AUTH_TOKEN_KEY, "");
			
			mUserPhone = etPassengerPhone.getText().toString();
			mUserName = etPassengerName.getText().toString();
			if(!mUserPhone.equals(mPreferences.getString(PrefConfig.PASSENGER_PHONE_KEY, "")) || !mUserName.equals(mPreferences.getString(PrefConfig.PASSENGER_NAME_KEY, ""))) {
				mIsUserInfoChanged = true;
			}
			
			if(TextUtils.isEmpty(mUserPhone) || TextUtils.isEmpty(mUserName)){
				Toast.makeText(ConfirmationActivity.this, "Passenger Name or Phone number is missing",Toast.LENGTH_LONG).show();
				// Cancelling before the base onPreExecute ends the task without sending any
				// request, and AsyncTask then skips onPostExecute.
				this.cancel(false);
				return;
			}
			
			// no stored account yet: register a generated one with its own random password
			if (TextUtils.isEmpty(mAuthToken) || TextUtils.isEmpty(mUserEmail) || TextUtils.isEmpty(mUserPassword)) {
				mUserEmail = PrefConfig.generateUniqueEmail();
				mUserPassword = UUID.randomUUID().toString();
				mAuthToken = "";
			}
			
			hideKeyboard();
			super.onPreExecute();
			progressDialog.setCanceledOnTouchOutside(false);
		}

		/**
		 * Reuses the stored token unless the name or phone changed. Otherwise it registers when no
		 * token exists, or edits the account with the token. On a successful reply,
		 * data.auth_token is stored along with the whole profile. On any other reply the old value
		 * is returned, which is empty for a new account.
		 */
		protected String getOrRequestAuthToken() throws ClientProtocolException, IOException, JSONException {
			if(!TextUtils.isEmpty(mAuthToken) && !mIsUserInfoChanged)
				return mAuthToken;
			
			JSONObject userObj = new JSONObject();
			String url;
			boolean isNewUser = TextUtils.isEmpty(mAuthToken);
			if (isNewUser) {
				url = URI.REGISTRATIONS;
				userObj.put("email", mUserEmail);
				userObj.put("name", mUserName);
				userObj.put("password", mUserPassword);
				userObj.put("password_confirmation", mUserPassword);
				userObj.put("phone_number", mUserPhone);
				userObj.put("company_id", CompanyConfig.CompanyId);
			} else {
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
			ResponseHandler<String> responseHandler=new BasicResponseHandler(); 
			// BasicResponseHandler throws for a status of 300 or above; the exception propagates
			// to doInBackground's catch.
			String response = client.execute(post,responseHandler); 
			JSONObject responseJson = new JSONObject(response);
			if(responseJson.getBoolean("success")) {
				String token = responseJson.getJSONObject("data").getString("auth_token");
				
				SharedPreferences.Editor editor = mPreferences.edit();
				editor.putString(PrefConfig.PASSENGER_NAME_KEY, mUserName);
				editor.putString(PrefConfig.PASSENGER_PHONE_KEY, mUserPhone);
				editor.putString(PrefConfig.PASSENGER_EMAIL_KEY, mUserEmail);
				editor.putString(PrefConfig.PASSENGER_PASSWORD_KEY, mUserPassword);
				editor.putString(PrefConfig.PASSENGER_AUTH_TOKEN_KEY, token);
				editor.commit();
				mAuthToken = token;
			}
			return mAuthToken;
		}
		
		@Override
		protected JSONObject doInBackground(String... arg0) {
			JSONObject json = new JSONObject();
			try 
			{
				// These defaults survive any exception below, so onPostExecute finds success false
				// and a message to show.
				json.put("success", false);
				json.put("info", "Something went wrong. Retry!");
				
				// The token step runs first on the same background thread; any exception from it
				// abandons the booking.
				String url = URI.BOOK_NOW+"?auth_token="+getOrRequestAuthToken();
				DefaultHttpClient client = new DefaultHttpClient(); 
				HttpPost post = new HttpPost(url); 
				JSONObject tripObj = mTrip.getJsonObj();
				tripObj.put("user.email", mUserEmail);
				// The price is sent only when the last estimate for the current car succeeded.
				if(mHasPrice)
					tripObj.put("price",mPriceValue);
				StringEntity se = new StringEntity( tripObj.toString()); 
				post.setEntity(se);
				post.setHeader("Accept", "application/json");
				post.setHeader("Content-Type","application/json");
				ResponseHandler<String> responseHandler=new BasicResponseHandler(); 
				String response = client.execute(post,responseHandler);
				json = new JSONObject(response);
			}
			catch (Throwable e) {
				e.printStackTrace();
			}
			return json;
		}
		@Override
		protected void onPostExecute(JSONObject json) {
			try 
			{
				// A successful reply must carry data.guid; a missing key throws and is handled by
				// the catch below.
				if(json.getBoolean("success")){
					String guid = json.getJSONObject("data").getString("guid");
					mTrip.setGuid(guid);
					// The value returned by save is cast to int and passed on as trip_id.
					int tripId = (int) mTrip.save(db);
					mTrip = new Trip();
					closeApp = false;
					
					Intent i = new Intent(context, TrackDriverActivity.class);
					i.putExtra("guid", guid);
					i.putExtra("trip_id", tripId);
					context.startActivity(i);
					finish();
				}
				
				else{
					Toast.makeText(context, json.getString("info"), Toast.LENGTH_LONG).show();
				}
			}catch(Throwable t){
				t.printStackTrace();
				Toast.makeText(context, t.getMessage(), Toast.LENGTH_LONG).show();
			}
			finally{
				// Runs the base handling on every path, success, failure or exception.
				super.onPostExecute(json);
			}
		}
	}
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Only the price view uses this listener; tapping it after a failed estimate retries.
		if(id == tvPriceValue.getId()){
			startEstimateTrip(false);
		}
	}
	public void showEstimationInfo(View v){
		Toast.makeText(this, "One of our operators will contact you to confirm your request before it is dispatched. Please ask for the price or any other concerns you may have.", Toast.LENGTH_LONG).show();
	}
	
	class EstimateTripTask extends UrlJsonAsyncTask{
		/**
		 * Copy of mEstimateId taken at construction, checked in onPostExecute.
		 */
		private int mId;

		public EstimateTripTask(Context context) {
			super(context);
			mId = mEstimateId;
		}
		
		@Override
		protected void onPreExecute() {
			progressBarEstimatePrice.setVisibility(View.VISIBLE);
			tvPriceValue.setVisibility(View.INVISIBLE);
			// Disabled while loading; only a failed estimate makes it clickable again.
			tvPriceValue.setClickable(false);
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			DefaultHttpClient client = new DefaultHttpClient(); 
			// params[0] is the URL, supplied by executeEstimateTrip.
			HttpPost post = new HttpPost(params[0]); 
			JSONObject json = new JSONObject();
			
			try {
				json.put("success", false);
				json.put("info", "Something went wrong. Retry!");
				JSONObject tripObj = mTrip.getJsonObj();
				// Uses the stored email, so an estimate can run before any account exists.
				tripObj.put("user.email", mPreferences.getString(PrefConfig.PASSENGER_EMAIL_KEY, ""));
				StringEntity se = new StringEntity( tripObj.toString()); 
				post.setEntity(se);
				post.setHeader("Accept", "application/json");
				post.setHeader("Content-Type","application/json");
				ResponseHandler<String> responseHandler=new BasicResponseHandler(); 
				String response = client.execute(post,responseHandler);
				json = new JSONObject(response);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			
			return json;
		}
		
		@Override
		protected void onPostExecute(JSONObject json) {
			// a newer estimate request has been started; ignore this result
			if(mEstimateId != mId)
				return;
			
			try {
				progressBarEstimatePrice.setVisibility(View.INVISIBLE);
				tvPriceValue.setVisibility(View.VISIBLE);
				try{
					if(json.getBoolean("success")){
						// data holds the price as a number; the "##.##" pattern keeps at most two
						// decimals and drops trailing zeros, so 12.5 shows as $12.5 and 7.0 as $7.
						double price = json.getDouble("data");
						tvPriceValue.setText(String.format("$%s", new DecimalFormat("##.##").format(price)));
						mHasPrice = true;
						mPriceValue = price;
						return;
					}
				}catch(JSONException e){
					e.printStackTrace();
				}
				// Reached on success false or an unreadable reply: the view becomes a tappable
				// retry that calls startEstimateTrip through onClick.
				tvPriceValue.setClickable(true);
				tvPriceValue.setText("Try again");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		public void executeEstimateTrip() {
			executeOnExecutor(mLongRunningExecutor,URI.ESTIMATE_TRIP);
		}
	}
}
