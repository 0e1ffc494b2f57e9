/*
 * Stand-in for the ad service, which is not part of this repo: it shows no ads.
 */
package com.zennobex.android.jgxcore;

public class JNIAdSystem {
	public JNIAdSystem(JNIApp ma) {
	}

	public void initAd() {
	}

	public void freeAd() {
	}

	public void showAd(int flag) {
	}

	public void hideAd() {
	}

	public void setAdType(int type) {
	}
}
