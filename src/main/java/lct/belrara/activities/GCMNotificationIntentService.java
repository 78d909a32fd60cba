/*
 * Turns incoming GCM intents into a single system notification. onHandleIntent sorts messages by
 * type, and for regular messages picks a target screen from the event code and stores it in the
 * intent field. sendNotification then wraps that field in a PendingIntent and posts it under
 * NOTIFICATION_ID, using LoginActivity when the field is null. Both methods share the field, so it
 * must be set before sendNotification runs.
 */
package lct.belrara.activities;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import lct.belrara.app.R;
import lct.belrara.utils.Config;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * When the service is finished, it calls {@code completeWakefulIntent()} to
 * release the wake lock.
 */
public class GCMNotificationIntentService extends IntentService {
	/**
	 * Every post uses this one id, so each new notification replaces the one already shown instead
	 * of stacking.
	 */
	public static final int NOTIFICATION_ID = 1;

	/**
	 * Target screen for the notification being built. It is reset for each message so a previous
	 * message's screen is never reused.
	 */
	Intent intent;

	NotificationCompat.Builder builder;

	public static final String TAG = "GCMNotificationIntentService";


	private NotificationManager mNotificationManager;

	public GCMNotificationIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			// each message chooses its own screen
			this.intent = null;
			Bundle extras = intent.getExtras();
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
			// The getMessageType() intent parameter must be the intent you
			// received
			// in your BroadcastReceiver.
			String messageType = gcm.getMessageType(intent);

			if (!extras.isEmpty()) { // has effect of unparcelling Bundle
				/*
				 * Filter messages based on message type; message types that
				 * are not recognized are ignored.
				 */
				if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
						.equals(messageType)) {
					// Send errors and server deletions show the raw extras as text and get no
					// target screen, because intent is still null from the reset above.
					sendNotification("Error",
							"Send error: " + extras.toString());
				} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
						.equals(messageType)) {
					sendNotification("Deleted on Server",
							"Deleted messages on server: " + extras.toString());

					// If it's a regular GCM message, do some work.
				} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
						.equals(messageType)) {
					Log.i(TAG, "Completed work @ " + SystemClock.elapsedRealtime());

					// Only A and O set a target screen. C, M and any other code leave intent null,
					// so sendNotification falls back to LoginActivity.
					String eventType = extras.getString(Config.RESULT_KEY);

					// The notification opens the tracking screen for "A" and "O" events
					if (eventType.equals("A")) {
						this.intent = new Intent(this, TrackDriverActivity.class);
						this.intent.putExtra("guid", extras.getString(Config.JOB_GUID_KEY));
					} else if (eventType.equals("C")) {

					} else if (eventType.equals("O")) {
						this.intent = new Intent(this, TrackDriverActivity.class);
						this.intent.putExtra("guid", extras.getString(Config.JOB_GUID_KEY));
					} else if (eventType.equals("M")) {

					}

					// Title and body come from the EVENT_NAME_KEY and MESSAGE_KEY extras; the
					// casts expect both to be strings.
					sendNotification((String) extras.get(Config.EVENT_NAME_KEY),
							(String) extras.get(Config.MESSAGE_KEY));

					Log.i(TAG, "Received: " + extras.toString());
				}
			}
			// Release the wake lock provided by the WakefulBroadcastReceiver.
			GcmBroadcastReceiver.completeWakefulIntent(intent);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	// Put the message into a notification and post it.
	private void sendNotification(String title,String msg) {
		try {
			Log.d(TAG, "Preparing to send notification...: " + msg);

			mNotificationManager = (NotificationManager) this
					.getSystemService(Context.NOTIFICATION_SERVICE);

			if (intent == null)
				intent = new Intent(this, LoginActivity.class);

			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
			// extras, so a tap opens the latest message's target and guid.
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);

			// Trigger Notification
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					this)
					.setSmallIcon(R.drawable.ic_launcher)
					.setContentTitle(title)
					.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
					.setContentText(msg);

			mBuilder.setSound(RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

			mBuilder.setContentIntent(contentIntent);
			
			Notification n = mBuilder.build();
			n.sound = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			
			mNotificationManager.notify(NOTIFICATION_ID, n);
			Log.d(TAG, "Notification sent successfully.");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
