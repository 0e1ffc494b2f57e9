/*
 * Drives the app's per-frame work from a GL render callback. Each frame updates (unless a rotation
 * is pending) and draws through JNIApp, then sleeps to keep a minimum frame interval. A surface
 * change re-runs app init and EGL resume, and shows a progress dialog around the resume when the
 * app was already initialised. Touch input is passed straight to JNIApp.
 */
package com.zennobex.android.jgxcore;

import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class HyperView extends MyGLSurfaceView implements MyGLSurfaceView.Renderer {
	
	private JNIApp mMainApp = null;
	private boolean bWaitingRotateDone = false;
	
	private long mTimer = 0, mNeedSleep = 0;
	private int mSleep = 33;
	
	/**
	 * Created with no looper argument, so messages run on the thread that built this view; the
	 * render thread posts 1 to show the loading dialog and 2 to hide it.
	 */
	private Handler mOnResume = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				String load = mMainApp.getProperty("LoadingGame");
				if (load != null) {
					mMainApp.mDialog.showProgressDialog(load, -1);
				} else {
					mMainApp.mDialog.showProgressDialog("Loading game, please wait...", -1);
				}
				break;
			case 2:
				mMainApp.mDialog.dimissProgressDialog();
				break;
			default:
				break;
			}
		}
	};
	
	public HyperView(JNIApp ma) {
		super(ma.mMainActivity);
		mMainApp = ma;
		setRenderer(this);
		setFocusable(true);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mMainApp.onTouchEvent(event);
	}
	
	@Override
	public void onDrawFrame(GL10 gl) {
		
		if (!bWaitingRotateDone) {
			mMainApp.update();
		}
		mMainApp.draw();
		
		// Time left in the interval since the last frame ended; e.g. mTimer 1000, now 1020 and
		// mSleep 33 give 13 ms of sleep, while a frame that took 40 ms gives a negative value and
		// no sleep.
		mNeedSleep = mSleep + mTimer - System.currentTimeMillis();
		if (0 < mNeedSleep) {
			try {
				Thread.sleep(mNeedSleep);
			} catch (InterruptedException e) {
			}
		}
		mTimer = System.currentTimeMillis();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// Read before initApp so the dialog decision reflects whether the app was initialised
		// before this call.
		boolean bHaveInited = mMainApp.bInited;

		mMainApp.initApp(width, height);
		if (bHaveInited && !mMainApp.bExtractingFiles) {
			mOnResume.sendEmptyMessage(1);
		}
		mMainApp.onEGLResume();
		if (bHaveInited && !mMainApp.bExtractingFiles) {
			mOnResume.sendEmptyMessage(2);
		}

		// Updates resume only after the new surface size has gone through initApp.
		bWaitingRotateDone = false;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		mTimer = System.currentTimeMillis();
	}

	@Override
	public void onSurfaceDestroyed(GL10 gl) {
		mMainApp.onEGLPause();
	}

	public void onOrientationChanged() {
		bWaitingRotateDone = true;
	}
	
	/**
	 * Negative times are clamped to 0, which disables the sleep.
	 */
	public void setUpdateSpeed(int time) {
		mSleep = Math.max(0, time);
	}
}
