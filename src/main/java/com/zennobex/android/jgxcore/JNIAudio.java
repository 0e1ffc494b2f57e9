/*
 * Streams 16-bit PCM produced by native code to an AudioTrack on a background thread. The outer
 * class holds the format and one current track; startDevice replaces any running track with a new
 * one, and reset stops playback and changes the format for the next start. Each track thread asks
 * native code to fill one of four rotating buffers and writes it out, over and over, until
 * stopped.
 */
package com.zennobex.android.jgxcore;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class JNIAudio {
	private JNIAudioTrack mCurAudioTrack = null;
	
	private int iSampleRate = 8000;
	private int iSamplePerBuffer = 600;
	private int iIsStereo = 1;
	/**
	 * Bytes per buffer are samples times channels times two bytes; the defaults give 600 * 2 * 2 =
	 * 2400.
	 */
	private int iBufSize = iSamplePerBuffer * (iIsStereo + 1) * 2;
	
	public void onResume() {
		if (null != mCurAudioTrack) {
			mCurAudioTrack.onResume();
		}
	}
	
	public void onPause() {
		if (null != mCurAudioTrack) {
			mCurAudioTrack.onPause();
		}
	}
	
	public void startDevice() {
		if (null != mCurAudioTrack) {
			// The old thread only sees its flags cleared and leaves after its current write, so it
			// may still be running briefly while the new one starts.
			mCurAudioTrack.stopDevice();
		}
		
		mCurAudioTrack = new JNIAudioTrack();
		
		mCurAudioTrack.startDevice();
	}
	
	public void stopDevice() {
		if (null != mCurAudioTrack) {
			mCurAudioTrack.stopDevice();
		}
		mCurAudioTrack = null;
	}
	
	/**
	 * Does not restart playback; startDevice must be called again to use the new format.
	 */
	public void reset(int samplerate, int sampleprebuffer, int isstereo) {
		stopDevice();
		iSampleRate = samplerate;
		iSamplePerBuffer = sampleprebuffer;
		iIsStereo = isstereo;
		iBufSize = iSamplePerBuffer * (iIsStereo + 1) * 2;
	}

	private native void nativeCopyBuffer(byte[] buf);
	
	class JNIAudioTrack implements Runnable {
		private volatile boolean bRunning = false;
		private volatile boolean bStopped = false;
		
		private AudioTrack mAudioTrack = null;
		private volatile boolean bPaused = false;
		
		public void onResume() {
			bPaused = false;
		}
		
		public void onPause() {
			bPaused = true;
		}
		
		public void startDevice() {
			bStopped = false;
			(new Thread(this)).start();
		}
		
		public void stopDevice() {
			bStopped = true;
			bRunning = false;
		}
		
		@Override
		public void run() {
			// Lets a stopDevice that came before the thread started end it without opening an
			// AudioTrack.
			if (bStopped)
				return;
			
			int curBuffer = 0;
			int bufferCount = 4;
			byte[][] buffers = new byte[bufferCount][iBufSize];
			byte[] zerobuffer = new byte[iBufSize];
			
			int minsize = AudioTrack.getMinBufferSize(iSampleRate, 
							(1 == iIsStereo) ? AudioFormat.CHANNEL_CONFIGURATION_STEREO : AudioFormat.CHANNEL_CONFIGURATION_MONO, 
							AudioFormat.ENCODING_PCM_16BIT);
			// The track buffer holds at least all four rotating buffers, or the platform minimum
			// if that is larger.
			mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
					iSampleRate, 
					(1 == iIsStereo) ? AudioFormat.CHANNEL_CONFIGURATION_STEREO : AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT, 
					Math.max(minsize, iBufSize * bufferCount), 
					AudioTrack.MODE_STREAM);
			
			try {
				mAudioTrack.play();
				mAudioTrack.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());
			} catch (Exception e) {
				// If play or setting the volume fails, the track is released and the thread exits
				// with bRunning never set.
				try {
					mAudioTrack.release();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
				mAudioTrack = null;
				return;
			}
			
			bRunning = true;
			
			byte[] buffer = null;
			
			// while paused, silence is written instead of native audio; bStopped also ends a loop
			// whose stopDevice came before bRunning was set
			while (bRunning && !bStopped) {
				if (bPaused) {
					buffer = zerobuffer;
				} else {
					buffer = buffers[curBuffer];
					nativeCopyBuffer(buffer);
					curBuffer = (curBuffer + 1) % bufferCount;
				}
				
				// In stream mode write blocks until the data is queued, which paces this loop to
				// the playback rate.
				mAudioTrack.write(buffer, 0, buffer.length);
			}
			
			try {
				// Reached once stopDevice clears bRunning.
				mAudioTrack.stop();
			} catch (Exception e) {
			}
			
			try {
				mAudioTrack.release();
			} catch (Exception e) {
			}
			
			mAudioTrack = null;
		}
	}
}
