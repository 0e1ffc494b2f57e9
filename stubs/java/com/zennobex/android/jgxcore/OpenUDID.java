/*
 * Small replacement for the OpenUDID library, which no registry serves: a random id, made once and
 * kept in SharedPreferences.
 */
package com.zennobex.android.jgxcore;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class OpenUDID {
	private static String sOpenUDID = null;

	public static void syncContext(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE);
		sOpenUDID = prefs.getString("openudid", null);
		if (sOpenUDID == null) {
			sOpenUDID = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString("openudid", sOpenUDID).commit();
		}
	}

	public static String getOpenUDIDInContext() {
		return sOpenUDID;
	}
}
