/*
 * A file stream for the engine: the url resolves as JNIFileLoader.loadFile resolves it (an http
 * url's cache file, without its header).
 */
package com.zennobex.android.jgxcore;

import java.io.InputStream;

public class JNIStream {
	private InputStream mStream = null;

	public boolean open(JNIApp app, String url) {
		try {
			mStream = app.mFileLoader.open(app.mFileLoader.resolve(url), -1);
		} catch (Exception e) {
			mStream = null;
		}
		return mStream != null;
	}

	/** Bytes read into buf, or -1 at the end. */
	public int read(byte[] buf) {
		try {
			return mStream.read(buf);
		} catch (Exception e) {
			return -1;
		}
	}

	public void close() {
		try {
			mStream.close();
		} catch (Exception e) {
		}
	}
}
