/*
 * Redirects each GCM intent to GCMNotificationIntentService. startWakefulService holds a wake lock
 * until completeWakefulIntent is called with that intent, so the device stays awake while the
 * service works.
 */
package lct.belrara.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Hands a GCM message to GCMNotificationIntentService, holding a wake lock until it is handled.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ComponentName comp = new ComponentName(context, GCMNotificationIntentService.class);
		startWakefulService(context, intent.setComponent(comp));
	}
}
