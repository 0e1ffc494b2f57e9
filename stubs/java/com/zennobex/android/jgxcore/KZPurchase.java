/*
 * Stand-in for the billing service, which is not part of this repo: no order is ever paid, and it
 * takes no keys.
 */
package com.zennobex.android.jgxcore;

import android.view.KeyEvent;

public class KZPurchase {
	public KZPurchase(JNIApp ma) {
	}

	public void initPurchase() {
	}

	public void freePurchase() {
	}

	public void update() {
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return false;
	}

	public void startPurchase(int interval, int reqcount) {
	}

	public void payPurchase(String client_id, String platform, String package_name, String uid, String pid,
			String price, String title, String returnurl, String description, String userdata, String paymode) {
	}

	public void finishPurchase(String orderid) {
	}

	public void stopPurchase() {
	}
}
