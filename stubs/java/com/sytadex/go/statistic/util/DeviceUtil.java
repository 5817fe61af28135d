// Stand-in for the maker's statistics SDK, which no registry serves: device facts from Android.
package com.sytadex.go.statistic.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public final class DeviceUtil {

	public static String getProductName(Context context) {
		return Build.PRODUCT;
	}

	public static String getImei(Context context) {
		return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
	}

	public static String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
