/*
 * The start: loads the engine, creates JNIApp, which builds the screen, and hands the activity's
 * lifecycle, dialog, result and key calls to it. Keys that JNIApp does not take get the activity's
 * own handling.
 */
package com.zennobex.android.jgxcore;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

public class MainActivity extends Activity {
	static {
		// Runs once when the class is first used, so the native library is loaded before JNIApp
		// makes any native call.
		System.loadLibrary("jgxcore");
	}

	/**
	 * Created with the activity object, but it only gets the activity itself in onCreate.
	 */
	JNIApp mApp = new JNIApp();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// super.onCreate comes first, so the activity is set up before JNIApp builds the screen on
		// it.
		mApp.onCreate(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		mApp.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		mApp.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mApp.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mApp.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mApp.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		mApp.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mApp.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The activity's own onCreateDialog is not called, so every dialog id must be built by
		// JNIApp.
		return mApp.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		mApp.onPrepareDialog(id, dialog);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// JNIApp sees each key first; the platform's default handling, such as for Back, runs only
		// when it returns false.
		return mApp.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return mApp.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		return mApp.onKeyLongPress(keyCode, event) || super.onKeyLongPress(keyCode, event);
	}
}
