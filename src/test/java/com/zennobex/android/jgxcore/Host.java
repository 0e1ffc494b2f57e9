/*
 * Test helper: plays the Android host and the engine around MainActivity under Robolectric. It
 * builds the activity through its lifecycle, gives it window focus, plays the platform's GL thread
 * (surface calls and frames) and idles the main looper.
 */
package com.zennobex.android.jgxcore;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.security.Permission;
import java.util.function.BooleanSupplier;

class Host {
	static {
		// The app's exit handler calls System.exit: it throws SecurityException here instead.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {
			}

			public void checkExit(int status) {
				for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
					if (e.getClassName().startsWith(JNIApp.class.getName())) {
						throw new SecurityException("exit " + status);
					}
				}
			}
		});
	}

	ActivityController<MainActivity> controller;
	MainActivity activity;
	JNIApp app;

	/**
	 * Starts the activity; with surface, also its surface (800 x 480) until the engine is started.
	 * Robolectric does not apply the manifest's screenOrientation, so this does, as the platform.
	 */
	static Host start(boolean surface) throws Exception {
		EngineLog.clear();
		Host host = new Host();
		host.controller = Robolectric.buildActivity(MainActivity.class).setup();
		host.controller.windowFocusChanged(true);
		host.activity = host.controller.get();
		host.activity.setRequestedOrientation(host.activity.getPackageManager()
				.getActivityInfo(host.activity.getComponentName(), 0).screenOrientation);
		host.app = host.activity.mApp;
		if (surface) {
			host.surface(800, 480);
			host.frames(() -> host.app.bInited);
		}
		return host;
	}

	void surface(int width, int height) {
		app.mGLView.onSurfaceCreated(null, null);
		app.mGLView.onSurfaceChanged(null, width, height);
	}

	/** Draws frames, as the GL thread does, and idles the main looper until done holds (5 s at most). */
	boolean frames(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (done.getAsBoolean()) {
				return true;
			}
			app.mGLView.onDrawFrame(null);
		}
		return false;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Worker threads of every JNIHttpHub still alive. */
	static long hubThreads() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("JNIHttpHub")).count();
	}

	static boolean has(String line) {
		return EngineLog.lines().contains(line);
	}
}
