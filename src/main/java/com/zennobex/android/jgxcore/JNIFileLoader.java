/*
 * Loads files for the engine: "res://x" from the assets' res folder, "dkt://x" from mDKTPath (or as
 * res://x when it is not set), http(s) through the http batches, the cache and the HTTP hub, and
 * anything else as a file path. Downloads are cached under mCacheDir in "%02d/<cache name>" with a
 * header (url, app cache, time saved, body length, version) before the body. Also keeps the temp,
 * cookie and code segment folders.
 */
package com.zennobex.android.jgxcore;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class JNIFileLoader {

	public File mTempDir, mCacheDir, mCookieDir;
	public String mDKTPath = null;
	public String mAppCache = null;

	private JNIApp mMainApp = null;
	private File mCodeSegDir;
	Vector<String[]> mHttpBatches = new Vector<String[]>();
	private Vector<JNIHttpHub.Request> mDone = new Vector<JNIHttpHub.Request>();

	public JNIFileLoader(JNIApp ma) {
		mMainApp = ma;
		File root = ma.mMainActivity.getFilesDir();
		mTempDir = new File(root, "temp");
		mCacheDir = new File(root, "cache");
		mCookieDir = new File(root, "cookie");
		mCodeSegDir = new File(root, "codeseg");
		for (File dir : new File[] { mTempDir, mCacheDir, mCookieDir, mCodeSegDir }) {
			dir.mkdirs();
		}
	}

	public Object loadFile(String url, int cobj, int priority, int async, int flag, int version) {
		return load(url, cobj, priority, async, version, null);
	}

	public Object loadFileWithPost(String url, int cobj, int priority, int flag, int async, int version, byte[] postdata) {
		return load(url, cobj, priority, async, version, postdata);
	}

	/**
	 * With async 0 the data comes back at once (null when it can't be had); otherwise the request
	 * does, and update hands the data to the engine.
	 */
	private Object load(String url, int cobj, int priority, int async, final int version, final byte[] post) {
		final String path = resolve(url);
		final String appcache = mAppCache;
		byte[] data = null;
		if (isHttp(path)) {
			if (post == null) {
				data = read(path, version);
			}
			if (data == null) {
				String batched = path;
				for (String[] batch : mHttpBatches) {
					if (path.startsWith(batch[0])) {
						batched = batch[1] + path.substring(batch[0].length());
						break;
					}
				}
				JNIHttpHub.Request req = mMainApp.mHttpHub.new Request(batched, post, cobj, priority) {
					public void fetch() {
						super.fetch();
						if (post == null) {
							saveCache(path, appcache, version, body);
						}
					}

					protected void done() {
						mDone.add(this);
					}
				};
				if (async == 0) {
					req.fetch();
					return req.body;
				}
				mMainApp.mHttpHub.queue(req);
				return req;
			}
		} else {
			data = read(path, version);
		}
		if (async == 0) {
			return data;
		}
		JNIHttpHub.Request req = mMainApp.mHttpHub.new Request(path, null, cobj, priority);
		req.body = data;
		mDone.add(req);
		return req;
	}

	public void cancel(Object request) {
		((JNIHttpHub.Request) request).cancelled = true;
	}

	/** Hands finished loads, but not cancelled ones, to the engine; called each frame. */
	public void update() {
		while (!mDone.isEmpty()) {
			JNIHttpHub.Request req = mDone.remove(0);
			if (!req.cancelled) {
				nativeOnFileLoaded(req.cobj, req.body);
			}
		}
	}

	/** "dkt://x" as mDKTPath + x, or as "res://x" when mDKTPath is not set. */
	public String resolve(String url) {
		if (url.startsWith("dkt://")) {
			return mDKTPath != null ? mDKTPath + url.substring(6) : "res://" + url.substring(6);
		}
		return url;
	}

	/** The asset that a "res://" url names, without any ?, ; or # part. */
	public static String assetPath(String url) {
		return "res/" + url.substring(6).split("[?;#]")[0];
	}

	private static boolean isHttp(String url) {
		return url.startsWith("http://") || url.startsWith("https://");
	}

	/**
	 * Opens a resolved url: an http url's cache file past its header (null when it holds another
	 * version; a version below 0 takes any), an asset or a file.
	 */
	public InputStream open(String url, int version) throws IOException {
		if (isHttp(url)) {
			DataInputStream dis = new DataInputStream(new FileInputStream(cacheFile(url, mAppCache)));
			dis.readUTF();
			dis.readUTF();
			dis.readLong();
			dis.readLong();
			if (dis.readInt() != version && version >= 0) {
				dis.close();
				return null;
			}
			return dis;
		}
		if (url.startsWith("res://")) {
			return mMainApp.mAssetManager.open(assetPath(url));
		}
		return new FileInputStream(url);
	}

	private byte[] read(String url, int version) {
		try {
			return readAll(open(url, version));
		} catch (Exception e) {
			return null;
		}
	}

	public static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = is.read(buffer)) > -1) {
			bos.write(buffer, 0, len);
		}
		is.close();
		return bos.toByteArray();
	}

	private File cacheFile(String url, String appcache) {
		String name = TextKit.getURLCacheName(url, appcache);
		return new File(mCacheDir, String.format("%02d/%s", TextKit.getCacheSlotNum(url), name));
	}

	private void saveCache(String url, String appcache, int version, byte[] body) {
		if (body == null) {
			return;
		}
		File file = cacheFile(url, appcache);
		file.getParentFile().mkdirs();
		try {
			DataOutputStream dos = new DataOutputStream(new FileOutputStream(file));
			dos.writeUTF(url);
			dos.writeUTF(appcache != null ? appcache : "");
			dos.writeLong(System.currentTimeMillis());
			dos.writeLong(body.length);
			dos.writeInt(version);
			dos.write(body);
			dos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void setHttpBatch(String mask, String base) {
		mHttpBatches.add(new String[] { mask, base });
	}

	public void setAppCache(String appcache) {
		mAppCache = appcache;
	}

	public void closeAppCache() {
		mAppCache = null;
	}

	public void clearAppCache(String url) {
		cacheFile(resolve(url), mAppCache).delete();
	}

	public void clearSystemCache(String url) {
		cacheFile(resolve(url), null).delete();
	}

	public void clearTemp() {
		deleteFiles(mTempDir);
	}

	public byte[] loadCodeSeg(String url) {
		try {
			return readAll(new FileInputStream(codeSegFile(url)));
		} catch (Exception e) {
			return null;
		}
	}

	public void saveCodeSeg(String url, byte[] code) {
		try {
			FileOutputStream fos = new FileOutputStream(codeSegFile(url));
			fos.write(code);
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void clearCodeSegCache() {
		deleteFiles(mCodeSegDir);
	}

	private File codeSegFile(String url) {
		return new File(mCodeSegDir, TextKit.getURLCacheName(url, null));
	}

	private static void deleteFiles(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}

	private native void nativeOnFileLoaded(int cobj, byte[] data);
}
