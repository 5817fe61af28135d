/*
 * Reports the user's choice as one app-wide broadcast that any receiver of ACTION can pick up.
 */
package com.evrotia.goscreenlock.theme.venus;

import android.content.Context;
import android.content.Intent;

/**
 * Tells the lock-screen host what the user chose: one broadcast of ACTION, with EXTRA_WHAT
 * ("phone", "sms", "themepreview") or no extra for a plain unlock.
 */
public final class StatsReporter {
	public static final String ACTION = "com.evrotia.goscreenlock.theme.venus.report";
	public static final String EXTRA_WHAT = "what";

	public static void report(Context context, String what) {
		Intent intent = new Intent(ACTION);
		// For null the extra is left out entirely, so receivers see getStringExtra return null for
		// a plain unlock.
		if (what != null) {
			intent.putExtra(EXTRA_WHAT, what);
		}
		context.sendBroadcast(intent);
	}
}
