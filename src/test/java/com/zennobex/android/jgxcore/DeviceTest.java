/*
 * Robolectric tests of the app's device services, each starting the app through Host. They cover
 * local notifications through AlarmManager, battery level, network type, the wake lock and font
 * loading. A last group covers calls for data channels, ads, purchases and Facebook. Results are
 * read from Robolectric's shadow services or from the app's own fields.
 */
package com.zennobex.android.jgxcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

	@Test
	public void localNotificationsAreScheduledReplacedAndCancelled() throws Exception {
		Host host = Host.start(true);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) host.activity.getSystemService(Context.ALARM_SERVICE));
		// Two dates under key a: the second replaces the first, so with the interval alarm under
		// key b exactly two alarms remain.
		host.app.scheduleLocalByDate(2030, 1, 2, 3, 4, 5, "a", "A", "", "more");
		host.app.scheduleLocalByDate(2031, 12, 2, 3, 4, 5, "a", "A", "", "more");
		// before is read ahead of the call so the 60 s interval can be checked as trigger time
		// minus before, within 1 s of 60000 ms.
		long before = System.currentTimeMillis();
		host.app.scheduleLocalByInterval(60, "b", "B", "", "more");
		List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		assertEquals(2, scheduled.size());
		Calendar date = Calendar.getInstance();
		// clear() zeroes the milliseconds, and month 12 maps to Calendar.DECEMBER, so months are
		// passed one-based.
		date.clear();
		date.set(2031, Calendar.DECEMBER, 2, 3, 4, 5);
		assertTrue(scheduled.stream().anyMatch(a -> a.triggerAtTime == date.getTimeInMillis()));
		assertTrue(scheduled.stream().anyMatch(a -> Math.abs(a.triggerAtTime - before - 60000) < 1000));
		// Cancelling b leaves only the December alarm.
		host.app.cancelLocal("b");
		assertEquals(date.getTimeInMillis(), alarms.getScheduledAlarms().get(0).triggerAtTime);

		// the keys outlive a restart
		host.app.scheduleLocalByInterval(30, "c", "C", "", "more");
		// Key c is scheduled before a restart, and cancelAllLocal in the new instance still clears
		// it, so the keys are stored and not only held in memory.
		host = Host.start(true);
		host.app.cancelAllLocal();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void alarmNotifiesOnlyWhileAppIsAway() throws Exception {
		Host host = Host.start(true);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) host.activity.getSystemService(Context.ALARM_SERVICE));
		NotificationManager nm = (NotificationManager) host.activity.getSystemService(Context.NOTIFICATION_SERVICE);
		host.app.scheduleLocalByInterval(1, "run", "Running", "", "");
		// Fired while the window has focus, the alarm posts nothing.
		alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
		Host.idle();
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

		// Once focus is lost, the next alarm posts a notification. Its title and text come from
		// the call, its small icon is R.drawable.icon for the name icon, and tapping it opens
		// MainActivity.
		host.controller.windowFocusChanged(false);
		host.app.scheduleLocalByInterval(1, "away", "Come back", "icon", "Your crops are ready");
		alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
		Host.idle();
		Notification notification = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Come back", shadowOf(notification).getContentTitle());
		assertEquals("Your crops are ready", shadowOf(notification).getContentText());
		assertEquals(R.drawable.icon, notification.getSmallIcon().getResId());
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
	}

	@Test
	public void batteryNetworkAndWakeLockFollowTheDevice() throws Exception {
		Host host = Host.start(true);
		// level 50 of scale 100 gives 0.5; while paused, a 20/100 broadcast is not taken in, so
		// the value stays at 0.5.
		host.activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 50).putExtra("scale", 100));
		Host.idle();
		assertEquals(0.5f, host.app.getBatteryLevel(), 0.001f);
		host.controller.pause();
		host.activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 20).putExtra("scale", 100));
		Host.idle();
		assertEquals(0.5f, host.app.getBatteryLevel(), 0.001f);
		host.controller.resume();

		WifiManager wifi = (WifiManager) host.activity.getSystemService(Context.WIFI_SERVICE);
		// The network type is 2 with Wi-Fi on and 1 with it off.
		wifi.setWifiEnabled(true);
		assertEquals(2, host.app.getNetworkType());
		wifi.setWifiEnabled(false);
		assertEquals(1, host.app.getNetworkType());

		// The wake lock is held while the app has focus, is tagged with the package name, and is
		// released when focus goes.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		assertEquals(host.activity.getPackageName(), shadowOf(lock).getTag());
		host.controller.windowFocusChanged(false);
		assertFalse(lock.isHeld());
	}

	@Test
	public void fontNamePropertySetsGraphUtilsFontFace() throws Exception {
		// An existing asset as FontName gives a non-default typeface; a missing one falls back to
		// Typeface.DEFAULT and the engine still initialises.
		Host host = Host.start(false);
		// Robolectric makes a Typeface of any existing asset
		host.app.setProperty("FontName", "res/logo/bg.png");
		host.surface(800, 480);
		assertSame(host.app.mGraphUtils, host.app.getGraphUtils());
		assertNotSame(Typeface.DEFAULT, host.app.mGraphUtils.mFontFace);

		host = Host.start(false);
		host.app.setProperty("FontName", "fonts/missing.ttf");
		host.surface(800, 480);
		assertSame(Typeface.DEFAULT, host.app.mGraphUtils.mFontFace);
		assertTrue(host.frames(() -> Host.has("nativeInit 800 480 2")));
	}

	@Test
	public void dataChannelAndStandInsRunFromTheStart() throws Exception {
		Host host = Host.start(true);
		// The channel keeps the number it was created with in mCObj.
		assertEquals(7, ((JNIDataChannel) host.app.createDataChannel(7)).mCObj);
		// Ad and purchase calls are only required not to throw, and frames must still run after
		// them.
		host.app.initAd();
		host.app.showAd(1);
		host.app.setAdType(2);
		host.app.hideAd();
		host.app.freeAd();
		host.app.KZStartPurchase(10, 3);
		host.app.KZPayPurchase("c", "android", "p", "u", "gold", "1.00", "Gold", "", "", "", "");
		host.app.KZFinishPurchase("o1");
		host.app.KZStopPurchase();
		assertTrue(host.app.getFaceBook() instanceof JNIFaceBook);
		assertTrue(host.frames(() -> true));
	}
}
