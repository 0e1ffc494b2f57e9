/*
 * A data channel made for the engine by JNIApp.createDataChannel; keeps the engine's object.
 */
package com.zennobex.android.jgxcore;

public class JNIDataChannel {
	public int mCObj = 0;

	public JNIDataChannel(int cobj) {
		mCObj = cobj;
	}
}
