/*
 * Shows a local notification when its alarm comes while the app is not running; the notification
 * opens MainActivity.
 */
package com.zennobex.android.jgxcore;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

public class AlarmReceiver extends BroadcastReceiver {

	/**
	 * Static, so it is shared by every receiver instance; while it is true, alarms return at once
	 * and show no notification.
	 */
	public static boolean mAppRunning = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (mAppRunning) {
			return;
		}
		String imageid = intent.getStringExtra("imageid");
		// getIdentifier gives 0 when no drawable has that name, so an empty, absent or unknown
		// imageid all end up at 0 here.
		int icon = TextUtils.isEmpty(imageid) ? 0
				: context.getResources().getIdentifier(imageid, "drawable", context.getPackageName());
		if (icon == 0) {
			// Falls back to the app's own icon, because the notification still needs a valid small
			// icon.
			icon = context.getApplicationInfo().icon;
		}
		// Request code 0 and the same plain MainActivity intent, so every notification shares one
		// PendingIntent.
		PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class),
				PendingIntent.FLAG_IMMUTABLE);
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(icon)
				.setContentTitle(intent.getStringExtra("text"))
				.setContentText(intent.getStringExtra("text2"))
				.setContentIntent(open)
				.setAutoCancel(true)
				.build();
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(intent.getStringExtra("todokey").hashCode(), notification);
	}
}
