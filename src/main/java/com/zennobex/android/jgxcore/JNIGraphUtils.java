/*
 * Graphics helpers handed to the engine by JNIApp.getGraphUtils; keeps the font face that the
 * FontName property names.
 */
package com.zennobex.android.jgxcore;

import android.graphics.Typeface;

public class JNIGraphUtils {
	public Typeface mFontFace = Typeface.DEFAULT;

	public void setFontFace(Typeface face) {
		mFontFace = face;
	}
}
