/*
 * Robolectric tests of the app's lifecycle as the native engine sees it. Each test starts the
 * activity through Host and then drives it with surface changes, frames, input, dialogs and exits.
 * It checks the engine calls, which EngineLog records as text lines, along with views, dialogs and
 * files. Results that arrive later are awaited with Host.frames and a condition, or with
 * Host.idle, before they are checked. A second Host.start in the same test sees the files and
 * cookies left by the first, which is how first-run-only behaviour is checked.
 */
package com.zennobex.android.jgxcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	@Test
	public void startShowsGameFrameAndSendsDeviceProperties() throws Exception {
		Host host = Host.start(true);
		// Right after start the GL view must be on screen, with the game frame attached directly
		// to the main layout.
		assertTrue(host.app.mGLView.isShown());
		assertTrue(host.app.mGameFrame.getParent() == host.app.mMainLayout);
		// Property lines the engine must receive at start; the temp path is read from the loader
		// so it matches whatever folder the loader chose.
		for (String line : new String[] { "DeviceID 35", "Identifier com.zennobex.android.jgxcore", "AppVersion 1.0",
				"TempPath " + host.app.mFileLoader.mTempDir.getAbsolutePath(), "DeviceModel robolectric" }) {
			assertTrue(line, Host.has("nativeAddProperty " + line));
		}
		// OpenUDID differs per device, so only its form is checked: 32 lowercase hex digits.
		assertTrue(EngineLog.lines().stream().anyMatch(l -> l.matches("nativeAddProperty OpenUDID [0-9a-f]{32}")));
	}

	@Test
	public void surfaceInitsEngineThenFramesUpdateAndDraw() throws Exception {
		Host host = Host.start(false);
		host.surface(800, 480);
		// a frame drawn while the cache is being extracted does not reach the engine
		List<String> lines = EngineLog.lines();
		host.app.mGLView.onDrawFrame(null);
		assertEquals(lines, EngineLog.lines());
		// The log is read only once bInited turns true, so the whole start order can be checked.
		assertTrue(host.frames(() -> host.app.bInited));
		lines = EngineLog.lines();
		// HasCamera must come before nativeOnResume, and the resume before nativeInit with the
		// 800x480 surface.
		assertTrue(lines.indexOf("nativeAddProperty HasCamera yes") < lines.indexOf("nativeOnResume"));
		assertTrue(lines.indexOf("nativeOnResume") < lines.indexOf("nativeInit 800 480 2"));
		EngineLog.clear();
		// Once initialised, each frame makes exactly one update followed by one draw.
		host.app.mGLView.onDrawFrame(null);
		assertEquals(List.of("nativeUpdate", "nativeDraw"), EngineLog.lines());

		// a later surface change resumes behind the loading dialog
		EngineLog.clear();
		// A second surface change only resumes the engine and does not call nativeInit again.
		host.app.mGLView.onSurfaceChanged(null, 800, 480);
		assertEquals(List.of("nativeOnResume"), EngineLog.lines());
		// After idling, the latest dialog is the loading ProgressDialog, and it has already been
		// hidden again.
		Host.idle();
		ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("Loading game, please wait...", shadowOf(loading).getMessage().toString());
		assertFalse(loading.isShowing());

		// Destroying the surface leads to nativeOnPause, which may only show up after later
		// frames.
		host.app.mGLView.surfaceDestroyed(host.app.mGLView.getHolder());
		assertTrue(host.frames(() -> Host.has("nativeOnPause")));
	}

	@Test
	public void configReachesEngineLoaderHostsAndCookiesOnFirstRunOnly() throws Exception {
		Host host = Host.start(true);
		// The start-up config reaches each consumer: the Extracting property, the DKT path, the
		// first HTTP batch as a base pair, the host table entry for game.test and a default cookie
		// for that domain.
		assertTrue(Host.has("nativeAddProperty Extracting Unpacking"));
		assertEquals("/sdcard/dkt/", host.app.mFileLoader.mDKTPath);
		assertArrayEquals(new String[] { "http://cdn.test/", "http://game.test/" }, host.app.mFileLoader.mHttpBatches.get(0));
		assertEquals("127.0.0.1", host.app.mHttpHub.htHostTable.get("game.test"));
		JNIDomain domain = (JNIDomain) host.app.createDomain("game.test");
		assertEquals("guest", domain.getCookie("user"));

		// The cookie is changed and the app restarted; because the changed value survives, the
		// config cookie is not applied again on a later start.
		domain.setCookie("user", "player", 0, false);
		host = Host.start(true);
		assertEquals("player", ((JNIDomain) host.app.createDomain("game.test")).getCookie("user"));
	}

	@Test
	public void cacheZipIsExtractedOnceWithProgress() throws Exception {
		Host host = Host.start(true);
		// The cache zip's file is extracted into the cache folder with v1.dat beside it, and a
		// progress dialog with the extract message was shown on the way.
		File cached = new File(host.app.mFileLoader.mCacheDir, "data/a.txt");
		assertEquals("cached", new String(Files.readAllBytes(cached.toPath())));
		assertTrue(new File(host.app.mFileLoader.mCacheDir, "v1.dat").exists());
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog
				&& shadowOf((ProgressDialog) d).getMessage().toString().equals("Extracting files...")));
		assertNull(host.app.mBackGround);

		// After the extracted file is edited and the app restarted, the edit is still there, so
		// extraction does not run a second time.
		Files.write(cached.toPath(), "changed".getBytes());
		host = Host.start(true);
		assertEquals("changed", new String(Files.readAllBytes(cached.toPath())));
	}

	/** The expansion OBB's place in mounted external storage. */
	private static File obbFile() {
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + pkg);
		dir.mkdirs();
		// The name follows the main.<version>.<package>.obb pattern, here with version 1.
		return new File(dir, "main.1." + pkg + ".obb");
	}

	@Test
	public void cacheZipComesFromExpansionObbFirst() throws Exception {
		// The OBB is a zip whose cache.zip entry is itself a zip, written by a second
		// ZipOutputStream layered on the outer one.
		ZipOutputStream obb = new ZipOutputStream(new FileOutputStream(obbFile()));
		obb.putNextEntry(new ZipEntry("cache.zip"));
		ZipOutputStream cache = new ZipOutputStream(obb);
		cache.putNextEntry(new ZipEntry("obb.txt"));
		cache.write("from obb".getBytes());
		// finish, not close, ends the inner zip, because closing it would close the outer stream
		// before obb.close completes the OBB.
		cache.finish();
		obb.close();

		Host host = Host.start(true);
		assertEquals("from obb", new String(Files.readAllBytes(new File(host.app.mFileLoader.mCacheDir, "obb.txt").toPath())));
		// Only the OBB's content reaches the cache; data/a.txt, which the non-OBB start extracts,
		// is absent.
		assertFalse(new File(host.app.mFileLoader.mCacheDir, "data/a.txt").exists());
	}

	@Test
	public void failedExtractionAlertsAndExits() throws Exception {
		// An OBB that is not a valid zip makes extraction fail.
		Files.write(obbFile().toPath(), "not a zip".getBytes());

		// The surface is set only after ExtractError, so that text is what the failure alert
		// shows.
		Host host = Host.start(false);
		host.app.setProperty("ExtractError", "No room");
		host.surface(800, 480);
		try {
			host.frames(() -> host.activity.isFinishing());
		} catch (SecurityException e) {
			// the exit handler's System.exit
		}
		assertTrue(host.activity.isFinishing());
		// After the failure the engine is freed and the activity finishes.
		assertTrue(Host.has("nativeFree"));
		// getClass() == AlertDialog.class skips subclasses such as ProgressDialog, so the first
		// plain alert is the one picked.
		AlertDialog alert = (AlertDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d.getClass() == AlertDialog.class).findFirst().get();
		assertEquals("No room", shadowOf(alert).getMessage().toString());
	}

	@Test
	public void keysTouchAndAccelerometerReachEngineUnlessDialogShows() throws Exception {
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// An accelerometer is registered with the shadow sensor manager before start so startAcc
		// has a sensor to listen to.
		Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sm).addSensor(acc);
		Host host = Host.start(true);
		EngineLog.clear();
		// Mapped keys such as up and back are reported handled, while KEYCODE_A below is not, so
		// its onKeyDown returns false.
		assertTrue(host.activity.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
		assertTrue(host.activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		// A plain space press, then a repeat of it flagged as a long press; the long press must be
		// reported handled.
		host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
		assertTrue(host.activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE, 1, 0, 0, 0, KeyEvent.FLAG_LONG_PRESS)));
		assertFalse(host.activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		// Three pointers at (10,20), (20,40) and (30,60): x is 10 and y is 20 times the index plus
		// one.
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[3];
		for (int i = 0; i < 3; i++) {
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = 10 * (i + 1);
			coords[i].y = 20 * (i + 1);
		}
		// POINTER_3_DOWN yields one pen line, for the third pointer at (30,60), while the MOVE
		// yields one line per pointer; the expected nativePenEvent lines mirror this.
		host.app.mGLView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_3_DOWN, 3,
				new int[] { 0, 1, 2 }, coords, 0, 1, 1, 0, 0, 0, 0));
		host.app.mGLView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 3,
				new int[] { 0, 1, 2 }, coords, 0, 1, 1, 0, 0, 0, 0));
		host.app.startAcc();
		// A reading of z = 9.8 must reach the engine as -0.98, printed to two decimals.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[] { 0, 0, 9.8f }).build());
		assertTrue(host.frames(() -> EngineLog.lines().containsAll(List.of("nativeKeyEvent 0 -1", "nativeKeyEvent 1 -7",
				"nativeKeyEvent 2 -5", "nativePenEvent 2 16 30 60 0", "nativePenEvent 0 18 10 20 0",
				"nativePenEvent 1 18 20 40 0", "nativePenEvent 2 18 30 60 0", "nativeAccEvent 0.00 0.00 -0.98"))));
		host.app.stopAcc();
		// stopAcc must leave no sensor listener registered.
		assertTrue(shadowOf(sm).getListeners().isEmpty());

		// While an alert shows, key, long-press and touch input are swallowed: onKeyDown returns
		// false and no key or pen line appears even after more frames.
		host.app.showAlertDialog("wait");
		Host.idle();
		EngineLog.clear();
		assertFalse(host.activity.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
		host.activity.onKeyLongPress(KeyEvent.KEYCODE_SPACE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
		host.app.mGLView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		host.frames(() -> false);
		assertFalse(EngineLog.lines().stream().anyMatch(l -> l.startsWith("nativeKey") || l.startsWith("nativePen")));
	}

	@Test
	public void exitAppFreesEngineStopsHttpThreadsAndFinishes() throws Exception {
		Host host = Host.start(true);
		// The thread count is taken before exit, because exiting must stop exactly three HTTP hub
		// threads.
		long threads = Host.hubThreads();
		host.app.exitApp();
		try {
			host.frames(() -> host.activity.isFinishing());
		} catch (SecurityException e) {
			// the exit handler's System.exit
		}
		assertTrue(host.activity.isFinishing());
		assertTrue(Host.has("nativeFree"));
		assertTrue(host.frames(() -> Host.hubThreads() == threads - 3));
	}

	@Test
	public void updateSpeedAndOrientation() throws Exception {
		Host host = Host.start(true);
		// With speed 300, the second of two back-to-back frames must take at least 250 ms; a
		// negative speed must remove that wait.
		host.app.setUpdateSpeed(300);
		host.app.mGLView.onDrawFrame(null);
		long start = System.currentTimeMillis();
		host.app.mGLView.onDrawFrame(null);
		assertTrue(System.currentTimeMillis() - start >= 250);
		host.app.setUpdateSpeed(-5);
		start = System.currentTimeMillis();
		host.app.mGLView.onDrawFrame(null);
		assertTrue(System.currentTimeMillis() - start < 250);

		// Orientation 2 requests landscape and 1 sensor portrait; each takes effect through
		// main-thread work, hence the idle.
		host.app.setOrientation(2);
		Host.idle();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host.activity.getRequestedOrientation());
		host.app.setOrientation(1);
		Host.idle();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, host.activity.getRequestedOrientation());
		EngineLog.clear();
		// While portrait is requested the surface is still 800x480, so a frame only draws; once a
		// 480x800 surface arrives, update runs again.
		host.app.mGLView.onDrawFrame(null);
		assertEquals(List.of("nativeDraw"), EngineLog.lines());
		host.surface(480, 800);
		EngineLog.clear();
		host.app.mGLView.onDrawFrame(null);
		assertEquals(List.of("nativeUpdate", "nativeDraw"), EngineLog.lines());
	}
}
