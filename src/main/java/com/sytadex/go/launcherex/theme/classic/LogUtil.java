/*
 * Debug and info logging through android.util.Log, under the tag "classic" unless a tag is given.
 */
package com.sytadex.go.launcherex.theme.classic;

import android.util.Log;

public final class LogUtil {
	private static final String TAG = "classic";

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void i(String msg) {
		Log.i(TAG, msg);
	}
}
