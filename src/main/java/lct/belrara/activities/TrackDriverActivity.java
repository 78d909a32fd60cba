/*
 * Shows the position of the car for one trip and lets the passenger cancel the trip. onCreate
 * reads guid and trip_id, sets up the map and passenger marker, and starts polling. A Timer calls
 * getCar every minute, each call runs a FindMyTrip request, and GetCar.onTaskComplete parses the
 * reply to move the car marker or close the screen. finishAct and onDestroy stop the timer so no
 * polls run after the screen closes.
 */
package lct.belrara.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Timer;
import java.util.TimerTask;

import lct.belrara.app.R;
import lct.belrara.models.Trip;
import lct.belrara.utils.AsyncTaskCompleteListener;
import lct.belrara.utils.CancelApkTrip;
import lct.belrara.utils.DBManager;
import lct.belrara.utils.FindMyTrip;

public class TrackDriverActivity extends BaseActivity {

	String guid;
	int tripId;
	Context context = this;
	GoogleMap map;
	MarkerOptions manMarker;
	MarkerOptions carMarker;
	Marker manOnMap, carOnMap;
	Location myLocation;
	TextView tvDistance;
	TextView tvTopMessage;
	GetCar mGetCar;
	SQLiteDatabase db;
	DBManager dbManager;
	LatLng car;
	Timer timer;
	Button btnRefresh, btnCancelTrip;
	/**
	 * Stays true until the user moves the camera; while it is true, each location update recenters
	 * on the passenger.
	 */
	boolean centerPerson = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tracking_car);

		Bundle extras = getIntent().getExtras();

		guid = extras.getString("guid");
		// getInt returns 0 when trip_id is absent, as with the notification intent, which carries
		// only guid.
		tripId = extras.getInt("trip_id");
		getSupportActionBar().setHomeButtonEnabled(true);

		dbManager = new DBManager(context);
		db = dbManager.getReadableDatabase();

		mGetCar = new GetCar();

		tvDistance = (TextView) findViewById(R.id.tvCarDistance);
		tvTopMessage = (TextView) findViewById(R.id.tvTopMessage);
		btnRefresh = (Button) findViewById(R.id.btnRefresh);
		btnCancelTrip = (Button) findViewById(R.id.btnCancelTrip);

		// Getting Google Play availability status
		int status = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(getBaseContext());

		// Showing status
		if (status != ConnectionResult.SUCCESS) { // Google Play Services are
													// not available

			int requestCode = 10;
			// When Play Services are missing, only the error dialog is shown and no map listeners
			// are installed. The buttons and polling below are still set up.
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, this,
					requestCode);
			dialog.show();

		} else { // Google Play Services are available

			// Getting reference to the SupportMapFragment of the layout
			SupportMapFragment fm = (SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map_track_driver);

			// Getting GoogleMap object from the fragment
			map = fm.getMap();

			// Enabling MyLocation Layer of Google Map
			map.setMyLocationEnabled(true);

			map.getUiSettings().setCompassEnabled(true);
			// The camera starts at a fixed point at zoom 13 until a location fix or a car position
			// moves it.
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(
					new LatLng(40.7056308, -73.9780035), 13));

			map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {

				@Override
				public void onMyLocationChange(Location myLocation) {
					if (myLocation != null) {
						LatLng myPos = new LatLng(myLocation.getLatitude(),
								myLocation.getLongitude());
						if (manMarker == null) {
							manMarker = new MarkerOptions().position(myPos);
							manMarker.icon(BitmapDescriptorFactory
									.fromResource(R.drawable.man));
							manOnMap = map.addMarker(manMarker);
						}
						manOnMap.setPosition(myPos);
						if (centerPerson)
							map.animateCamera(CameraUpdateFactory
									.newLatLngZoom(myPos, 13));
						// drawCar animates to the car after the recentering above, so once a car
						// is known the camera ends on the car.
						if (car != null) {
							drawCar();
						}
					}

				}
			});

			// Stop following the passenger once the camera is moved
			map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

				@Override
				public void onCameraChange(CameraPosition position) {
					centerPerson = false;
				}
			});

		}

		btnRefresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Re-enabled in onTaskComplete once a reply or a failure has been handled.
				btnRefresh.setEnabled(false);
				getCar();
			}
		});

		btnCancelTrip.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				final Trip t = new Trip();
				t.setGuid(guid);
				t.setId(tripId);
				final CancelApkTrip cancel = new CancelApkTrip(null, t, db);
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							String guid = t.getGuid();
							String regex = "\\-";
							// The guid is split on hyphens and its second piece is sent as the
							// phone; for example, guid X-Y-Z gives phone Y. The guid must contain
							// at least one hyphen.
							String[] pieces = guid.split(regex);
							String phone = pieces[1];
							cancel.execute(t.getGuid(), phone);
							// The screen closes right after the cancel request starts, without
							// waiting for its result.
							finishAct();
							Toast.makeText(context, "Trip canceled!",
									Toast.LENGTH_SHORT).show();
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							break;
						}
					}
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage("Are you sure you want to cancel the Trip?")
						.setPositiveButton("Yes", dialogClickListener)
						.setNegativeButton("No", dialogClickListener).show();
			}
		});

		timer = new Timer();
		// Delay 0 and period 60000 ms: the timer polls at once and then every minute, in addition
		// to the direct getCar call below.
		timer.schedule(new GetCarEveryMinute(), 0, 60000);
		getCar();
	}

	public void getCar() {
		// Sends guid as all three FindMyTrip parameters. Each call creates a new FindMyTrip, so
		// timer and refresh calls do not share a task.
		mGetCar.execute(guid, guid, guid);

	}

	/**
	 * Creates the car marker on the first call and only moves it afterwards. Requires car to be
	 * set, and recenters on the car at zoom 13 every time.
	 */
	private void drawCar() {
		if (carMarker == null) {
			carMarker = new MarkerOptions().position(car);
			carMarker.icon(BitmapDescriptorFactory
					.fromResource(R.drawable.black_car_front64));
			carOnMap = map.addMarker(carMarker);
		}
		carOnMap.setPosition(car);
		map.animateCamera(CameraUpdateFactory.newLatLngZoom(car, 13));
	}

	class GetCarEveryMinute extends TimerTask {

		@Override
		public void run() {
			getCar();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	class GetCar implements AsyncTaskCompleteListener<String> {

		private void execute(String... params) {
			new FindMyTrip(getApplicationContext(), this).execute(params);
		}

		@Override
		public void onTaskComplete(String result) {
			// Response is "carNo|lat|lng" or a status code: NA, VOID, COMP
			try {
				// Brackets and double quotes become spaces, which parseDouble ignores around
				// numbers. For example, 12|40.1|-73.2 sets car to (40.1, -73.2) and shows "Car 12
				// is on the way".
				result = result.replace('[', ' ').replace(']', ' ').replace('"', ' ');
				String[] tokens = result.split("\\|");
				if (tokens[0].equals("NA"))
					tvTopMessage.setText("Waiting for Car No. ...");
				else if (tokens[0].equals("VOID")) {
					Toast.makeText(getApplicationContext(),
							"No cars available, trip canceled by Dispatcher",
							Toast.LENGTH_SHORT).show();
					finishAct();
				} else if (tokens[0].equals("COMP")) {
					Toast.makeText(getApplicationContext(), "Trip completed!",
							Toast.LENGTH_SHORT).show();
					finishAct();
				} else {
					car = new LatLng(Double.parseDouble(tokens[1]),
							Double.parseDouble(tokens[2]));
					tvTopMessage.setText("Car " + tokens[0] + " is on the way");
					drawCar();
				}
			} catch (Throwable e) {
				tvTopMessage.setText("Waiting for Car No. ...");
			}
			btnRefresh.setEnabled(true);
		}
	}

	private void finishAct() {
		// Cancelling the timer first stops further polls before the activity finishes.
		// Timer.cancel can run again in onDestroy without effect.
		timer.cancel();
		finish();
	}

	@Override
	protected void onDestroy() {
		timer.cancel();
		super.onDestroy();
	}
}
