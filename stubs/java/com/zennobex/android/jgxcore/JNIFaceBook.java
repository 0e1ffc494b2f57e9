/*
 * Stand-in for the sign-in service, which is not part of this repo: nobody is ever signed in.
 */
package com.zennobex.android.jgxcore;

import android.content.Intent;

public class JNIFaceBook {
	public JNIFaceBook(JNIApp ma) {
	}

	public void update() {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
