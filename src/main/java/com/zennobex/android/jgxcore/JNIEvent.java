/*
 * Turns Android key, touch and accelerometer input into events for JNIApp. Key and touch events
 * are wrapped in Runnables and queued on the GL view, so JNIApp receives them on the render
 * thread. They are dropped while there is no GL view or a dialog is showing. Accelerometer
 * readings are only stored when they arrive; DispatchEvent forwards the latest one, once, when
 * called.
 */
package com.zennobex.android.jgxcore;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class JNIEvent implements SensorEventListener{
	
	private JNIApp mMainApp = null;
	
	private SensorManager mSensorMgr = null;
	private Sensor mSensor = null;
	private float mAccX = 0, mAccY = 0, mAccZ = 0;
	private boolean mRecvAccEvent = false;
	
	/**
	 * Event type codes passed with key events to JNIApp.onKeyEvent.
	 */
	public final int KEYDOWN = 0;
	public final int KEYUP = 1;
	public final int KEYREPEAT = 2;
	
	/**
	 * Event type codes passed with touch events to JNIApp.onPenEvent.
	 */
	public final int PENDOWN = 16;
	public final int PENUP = 17;
	public final int PENMOVE = 18;
	
	public JNIEvent(JNIApp ma) {
		mMainApp = ma;
		mSensorMgr = (SensorManager) mMainApp.mMainActivity.getSystemService(Context.SENSOR_SERVICE);
		mSensor = mSensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	}
	
	public void startAcc() {
		// Readings arrive through onSensorChanged until stopAcc unregisters this listener.
		mSensorMgr.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_GAME);
	}
	
	public void stopAcc() {
		mSensorMgr.unregisterListener(this);
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false when the view is missing, a dialog is shown or the key is not mapped
		// leaves the key to default handling.
		if (mMainApp.mGLView != null && !mMainApp.mDialog.mShowDialog) {
			int key = 0;
			// Maps the handled keys to fixed negative codes, with DPAD centre and space sharing
			// -5; onKeyUp and onKeyLongPress use the same table.
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
				key = -1;
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				key = -2;
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				key = -3;
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				key = -4;
				break;
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_SPACE:
				key = -5;
				break;
			case KeyEvent.KEYCODE_MENU:
				key = -8;
				break;
			case KeyEvent.KEYCODE_BACK:
				key = -7;
				break;
			default:
				return false;
			}
			// Tracking lets a held key come back through onKeyLongPress.
			event.startTracking();
			AddKeyEvent(KEYDOWN, key);
			return true;
		}
		return false;
	}
	
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (mMainApp.mGLView != null && !mMainApp.mDialog.mShowDialog) {
			int key = 0;
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
				key = -1;
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				key = -2;
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				key = -3;
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				key = -4;
				break;
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_SPACE:
				key = -5;
				break;
			case KeyEvent.KEYCODE_MENU:
				key = -8;
				break;
			case KeyEvent.KEYCODE_BACK:
				key = -7;
				break;
			default:
				return false;
			}
			AddKeyEvent(KEYUP, key);
			return true;
		}
		return false;
	}
	
	/**
	 * Unlike onKeyDown and onKeyUp, this returns true even when AddKeyEvent then drops the event
	 * because of the view or dialog check.
	 */
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		int key = 0;
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			key = -1;
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			key = -2;
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			key = -3;
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			key = -4;
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_SPACE:
			key = -5;
			break;
		case KeyEvent.KEYCODE_MENU:
			key = -8;
			break;
		case KeyEvent.KEYCODE_BACK:
			key = -7;
			break;
		default:
			return false;
		}
		AddKeyEvent(KEYREPEAT, key);
		return true;
	}
	
	public boolean onTouchEvent(MotionEvent event) {
		// A move reports the current position of every pointer, each with its own id.
		if (MotionEvent.ACTION_MOVE == event.getAction()) {
			int count = event.getPointerCount();
			for (int i = 0; i < count; i++) {
				AddPenEvent(event.getPointerId(i), PENMOVE, (int)event.getX(i), (int)event.getY(i), (int)event.getSize(i));
			}
			return true;
		}
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		// The pointer down and up constants stand for pointer indexes 0, 1 and 2, so each case
		// reads that index. Other actions, such as cancel or a fourth pointer, are ignored but
		// still reported as handled.
		case MotionEvent.ACTION_POINTER_1_DOWN:
			AddPenEvent(event.getPointerId(0), PENDOWN, (int)event.getX(), (int)event.getY(), (int)event.getSize());
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_1_UP:
			AddPenEvent(event.getPointerId(0), PENUP, (int)event.getX(), (int)event.getY(), (int)event.getSize());
			break;
		case MotionEvent.ACTION_POINTER_2_DOWN:
			AddPenEvent(event.getPointerId(1), PENDOWN, (int)event.getX(1), (int)event.getY(1), (int)event.getSize(1));
			break;
		case MotionEvent.ACTION_POINTER_2_UP:
			AddPenEvent(event.getPointerId(1), PENUP, (int)event.getX(1), (int)event.getY(1), (int)event.getSize(1));
			break;
		case MotionEvent.ACTION_POINTER_3_DOWN:
			AddPenEvent(event.getPointerId(2), PENDOWN, (int)event.getX(2), (int)event.getY(2), (int)event.getSize(2));
			break;
		case MotionEvent.ACTION_POINTER_3_UP:
			AddPenEvent(event.getPointerId(2), PENUP, (int)event.getX(2), (int)event.getY(2), (int)event.getSize(2));
			break;
		default:
			break;
		}
		return true;
	}
	
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	public void onSensorChanged(SensorEvent event) {
		mAccX = event.values[0];
		mAccY = event.values[1];
		mAccZ = event.values[2];
		// Only the newest reading is kept; earlier ones not yet dispatched are overwritten.
		mRecvAccEvent = true; 
	}
	
	private void AddKeyEvent(int event, int key) {
		// Checked again here because onKeyLongPress and onTouchEvent do not check before calling.
		if (mMainApp.mGLView != null && !mMainApp.mDialog.mShowDialog) {
			mMainApp.mGLView.queueEvent(new _KeyEvent(event, key));
		}
	}
	
	private void AddPenEvent(int id, int event, int x, int y, int size) {
		if (mMainApp.mGLView != null && !mMainApp.mDialog.mShowDialog) {
			mMainApp.mGLView.queueEvent(new _TouchEvent(id, event, x, y, size));
		}
	}
	
	private class _KeyEvent implements Runnable {
		private int mEvent = 0;
		private int mKey = 0;
		
		public _KeyEvent(int event, int key) {
			mEvent = event;
			mKey = key;
		}

		public void run() {
			mMainApp.onKeyEvent(mEvent, mKey);
		}
	}
	
	private class _TouchEvent implements Runnable {
		private int mId = 0;
		private int mEvent = 0;
		private int mX = 0, mY = 0;
		private int mSize = 0;
		
		public _TouchEvent(int id, int event, int x, int y, int size) {
			mId = id;
			mEvent = event;
			mX = x;
			mY = y;
			mSize = size;
		}
		
		public void run() {
			mMainApp.onPenEvent(mId, mEvent, mX, mY, mSize);
		}
	}
	
	public void DispatchEvent() {
		if (mRecvAccEvent) {
			mRecvAccEvent = false;
			// Each axis is divided by 10 and Z is negated; e.g. values 0, 0, 9.8 are passed as
			// 0.0, 0.0, -0.98.
			mMainApp.onAccEvent(mAccX/10.0, mAccY/10.0, -mAccZ/10.0);
		}
	}

}
