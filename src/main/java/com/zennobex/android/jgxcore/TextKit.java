/*
 * Names for cached files: a cache file's name and slot folder for a url, and a file name for a
 * cookie domain.
 */
package com.zennobex.android.jgxcore;

import android.text.TextUtils;

import java.math.BigInteger;
import java.security.MessageDigest;

public class TextKit {

	/** The hex MD5 of the url, behind the app cache's name when one is set. */
	public static String getURLCacheName(String url, String appCache) {
		String name;
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
			name = String.format("%032x", new BigInteger(1, md5));
		} catch (Exception e) {
			name = urlToPath(url);
		}
		return TextUtils.isEmpty(appCache) ? name : urlToPath(appCache) + "_" + name;
	}

	/** The folder, 0 to 99, that the url's cache file goes in. */
	public static int getCacheSlotNum(String url) {
		return (url.hashCode() & 0x7fffffff) % 100;
	}

	public static String urlToPath(String url) {
		return url.replaceAll("[^A-Za-z0-9._-]", "_");
	}
}
