/*
 * Plays one music track at a time with MediaPlayer: a res:// asset or a file (dkt:// resolves as
 * JNIFileLoader resolves it). The loop count is how many times the track plays, 0 or less for
 * ever. checkDone, called each frame, starts the next round or releases the finished player.
 */
package com.zennobex.android.jgxcore;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

public class JNIMusicPlayer implements MediaPlayer.OnCompletionListener {

	private JNIApp mMainApp = null;
	private MediaPlayer mPlayer = null;
	private int mLoopsLeft = 0;
	private float mVolume = 1.0f;
	private volatile boolean bDone = false;
	private boolean bPausedByFocus = false;

	public JNIMusicPlayer(JNIApp ma) {
		mMainApp = ma;
	}

	/** 1 when the track starts, 0 when it can't be opened. */
	public synchronized int play(String url, int loopcount) {
		stop();
		MediaPlayer player = new MediaPlayer();
		try {
			url = mMainApp.mFileLoader.resolve(url);
			if (url.startsWith("res://")) {
				AssetFileDescriptor afd = mMainApp.mAssetManager.openFd(JNIFileLoader.assetPath(url));
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			} else {
				player.setDataSource(url);
			}
			player.setLooping(loopcount <= 0);
			player.setVolume(mVolume, mVolume);
			player.setOnCompletionListener(this);
			player.prepare();
			player.start();
		} catch (Exception e) {
			player.release();
			return 0;
		}
		mPlayer = player;
		mLoopsLeft = loopcount - 1;
		bDone = false;
		return 1;
	}

	public void onCompletion(MediaPlayer mp) {
		bDone = true;
	}

	public synchronized void checkDone() {
		if (bDone && mPlayer != null) {
			bDone = false;
			if (mLoopsLeft > 0) {
				mLoopsLeft--;
				mPlayer.seekTo(0);
				mPlayer.start();
			} else {
				stop();
			}
		}
	}

	public synchronized void pause() {
		if (mPlayer != null && mPlayer.isPlaying()) {
			mPlayer.pause();
		}
	}

	public synchronized void resume() {
		if (mPlayer != null && !mPlayer.isPlaying() && !bDone) {
			mPlayer.start();
		}
	}

	public synchronized void stop() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}

	/** From 0 to 100. */
	public synchronized void setVolume(int volume) {
		mVolume = volume / 100.0f;
		if (mPlayer != null) {
			mPlayer.setVolume(mVolume, mVolume);
		}
	}

	/** The window lost focus: pauses a playing track. */
	public synchronized void onPause() {
		bPausedByFocus = mPlayer != null && mPlayer.isPlaying();
		pause();
	}

	/** The window has focus again: resumes only a track that onPause paused. */
	public synchronized void onResume() {
		if (bPausedByFocus) {
			bPausedByFocus = false;
			resume();
		}
	}
}
