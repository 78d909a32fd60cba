/*
 * Keeps polling the server about every stored trip while any trip remains in the local database.
 * Each start opens the trips database and reads every stored trip's guid, then restarts a Timer
 * that runs findTrip immediately and every ten seconds after. findTrip re-reads the guids on each
 * tick, so new or deleted trips are picked up, and it starts one FindMyTrip request per guid.
 * GetTrip receives each answer and shows a toast for some status codes. When no trips are left,
 * the timer is cancelled and the service stops itself.
 */
package lct.belrara.utils;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.widget.Toast;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import lct.belrara.activities.LoginActivity;
import lct.belrara.app.R;
import lct.belrara.models.Trip;

public class ActiveTripsService extends Service {

	SQLiteDatabase db;
	DBManager dbManager;
	String[] tripsGuid;
	GetTrip mGetTrip;
	Timer timer;
	TimerTask task;
	IBinder mBinder = new LocalBinder();
	/**
	 * Id for the foreground notification, so stopForeground can remove that same notification.
	 */
	int ONGOING_NOTIFICATION_ID = 1234;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (dbManager == null) {
			dbManager = new DBManager(getApplicationContext());
		}
		db = dbManager.getWritableDatabase();
		// One GetTrip is shared by all requests; it keeps no state between answers.
		mGetTrip = new GetTrip();

		getActiveTrips();
		getTripsServerAnswer();

		// The system does not recreate the service after killing it unless a new start intent is
		// pending.
		return START_NOT_STICKY;
	}

	public void runOnBackground() {
		// Only below API level 11 does this start foreground mode, with a notification that opens
		// LoginActivity; on newer levels it does nothing.
		if (Build.VERSION.SDK_INT < 11) {
			Notification notification = new Notification(R.drawable.ic_launcher,
					"BelraRa Client", System.currentTimeMillis());
			Intent notificationIntent = new Intent(this, LoginActivity.class);
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
			notification.setLatestEventInfo(this, CompanyConfig.CompanyName, "Waiting for new trips info...", pendingIntent);
			startForeground(ONGOING_NOTIFICATION_ID, notification);
	    }
	}

	public void stopBackground() {
		stopForeground(true);
	}

	private void getActiveTrips() {
		List<Trip> trips = Trip.getAllTrips(db);
		tripsGuid = new String[trips.size()];
		for (int i = 0; i < tripsGuid.length; i++) {
			tripsGuid[i] = trips.get(i).getGuid();
		}

		if (tripsGuid.length == 0) {
	        // Timer is still null on a first start; each poll checks again and cancels it.
	        if (timer != null) {
				timer.cancel();
			}
	        stopBackground();
	        stopSelf();
		}
	}

	private void getTripsServerAnswer() {
		// A new start replaces the polling of the one before.
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		// Delay 0 runs the first poll at once, then every 10000 ms, on the Timer's own thread.
		timer.schedule(new GetTripsEveryTenSeconds(), 0, 10000);
	}

	private void findTrip() {
		getActiveTrips();
		for (int i = 0; i < tripsGuid.length; i++) {
			String s = tripsGuid[i];
			// The guid is passed in every slot, so FindMyTrip sends it as guid, phone and pukey
			// alike.
			mGetTrip.execute(s, s, s);
		}
	}

	class GetTrip implements AsyncTaskCompleteListener<String> {
		
		private void execute(String... params) {
			new FindMyTrip(getApplicationContext(), this).execute(params);
		}

		@Override
		public void onTaskComplete(String result) {
			
			try {
				// Brackets and quotes become spaces before the text is split on "|", and only the
				// first field is compared. For "COMP|..." split[0] is "COMP" and the toast says
				// the trip is completed. An "Error" result matches no case and shows nothing.
				String s = result.replace('[', ' ').replace(']', ' ').replace('\"', ' ');
				String[] split = s.split("\\|");

				if (split[0].equals("NA")) {
					Toast.makeText(getApplicationContext(), "No car has been assigned yet!", Toast.LENGTH_SHORT).show();
				} else if (split[0].equals("VOID")) {
					Toast.makeText(getApplicationContext(), "No cars available, trip canceled by Dispatcher", Toast.LENGTH_SHORT).show();
				} else if (split[0].equals("COMP")) {
					Toast.makeText(getApplicationContext(), "Trip completed!", Toast.LENGTH_SHORT).show();
				}

			} catch (Exception e) {
				// A null result throws here and shows the same toast as "NA".
				Toast.makeText(getApplicationContext(), "No car has been assigned yet!", Toast.LENGTH_SHORT).show();
			}
		}
	}

	class GetTripsEveryTenSeconds extends TimerTask {

		@Override
		public void run() {
			findTrip();
		}
	}
	
	@Override
	public void onDestroy() {
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	/**
	 * Lets a client that binds get this service object and call runOnBackground or stopBackground
	 * on it.
	 */
	public class LocalBinder extends Binder {
		public ActiveTripsService getServerInstance() {
			return ActiveTripsService.this;
		}
	}
}
