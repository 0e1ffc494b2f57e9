/*
 * Local notifications: each todokey has one AlarmManager alarm for an AlarmReceiver broadcast that
 * carries the texts; scheduling a key again replaces its alarm. The keys are kept in
 * SharedPreferences, so that cancelAllLocal reaches alarms set before a restart.
 */
package com.zennobex.android.jgxcore;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.Calendar;

public class LocalPushNotification {

	private Activity mActivity = null;
	private SharedPreferences mKeys = null;

	public LocalPushNotification(Activity activity) {
		mActivity = activity;
		mKeys = activity.getSharedPreferences("localpush", Context.MODE_PRIVATE);
	}

	/** month from 1 to 12. */
	public void scheduleLocal(int year, int month, int day, int hour, int minute, int second, String todokey,
			String text, String imageid, String text2) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(year, month - 1, day, hour, minute, second);
		schedule(calendar.getTimeInMillis(), todokey, text, imageid, text2);
	}

	public void scheduleLocal(int secondinterval, String todokey, String text, String imageid, String text2) {
		schedule(System.currentTimeMillis() + secondinterval * 1000L, todokey, text, imageid, text2);
	}

	private void schedule(long time, String todokey, String text, String imageid, String text2) {
		Intent intent = alarmIntent(todokey);
		intent.putExtra("todokey", todokey);
		intent.putExtra("text", text);
		intent.putExtra("imageid", imageid);
		intent.putExtra("text2", text2);
		alarmManager().set(AlarmManager.RTC_WAKEUP, time, PendingIntent.getBroadcast(mActivity, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		mKeys.edit().putBoolean(todokey, true).commit();
	}

	public void cancelLocal(String todokey) {
		PendingIntent pi = PendingIntent.getBroadcast(mActivity, 0, alarmIntent(todokey),
				PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
		if (pi != null) {
			alarmManager().cancel(pi);
			pi.cancel();
		}
		mKeys.edit().remove(todokey).commit();
	}

	public void cancelAllLocal() {
		for (String todokey : mKeys.getAll().keySet()) {
			cancelLocal(todokey);
		}
	}

	/** The key is the intent's data, so that each key has its own PendingIntent. */
	private Intent alarmIntent(String todokey) {
		return new Intent(mActivity, AlarmReceiver.class).setData(Uri.fromParts("todo", todokey, null));
	}

	private AlarmManager alarmManager() {
		return (AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE);
	}
}
