// Stand-in for the analytics library's install-referrer receiver, which no registry here serves.
// It only logs the referrer it is handed.
package com.google.android.apps.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AnalyticsReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("AnalyticsReceiver", "referrer " + intent.getStringExtra("referrer"));
	}
}
