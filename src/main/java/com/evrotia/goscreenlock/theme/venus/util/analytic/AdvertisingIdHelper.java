/*
 * Looks up the Google Play services advertising ID for analytics records, and returns a fixed
 * placeholder string whenever the lookup fails. One process-wide instance is created on the first
 * getInstance call, and it keeps that call's Context for every later lookup.
 */
package com.evrotia.goscreenlock.theme.venus.util.analytic;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AdvertisingIdHelper {

	/**
	 * Only the Context from the first getInstance call is kept; contexts passed on later calls are
	 * ignored.
	 */
	private Context context;
	private static AdvertisingIdHelper instance;
	private final static String tag = AdvertisingIdHelper.class.getName();

	private AdvertisingIdHelper(Context context) {
		this.context = context;
	}

	/**
	 * Synchronized so that two threads racing on first use cannot create two instances.
	 */
	public static synchronized AdvertisingIdHelper getInstance(Context context) {
		if (null == instance) {
			instance = new AdvertisingIdHelper(context);
		}
		return instance;
	}

	/**
	 * Blocks on Google Play services, and AdvertisingIdClient throws IllegalStateException when
	 * called on the main thread, so call this off the UI thread, as the referrer upload thread
	 * does. Every failure is logged at debug level and swallowed, so this never throws them.
	 */
	public final String getAdvertisingId() {

		AdvertisingIdClient.Info info = null;
		try {
			info = AdvertisingIdClient.getAdvertisingIdInfo(context);
		} catch (GooglePlayServicesNotAvailableException e) {
			Log.d(tag, "GooglePlayServicesNotAvailableException", e);
		} catch (GooglePlayServicesRepairableException e) {
			Log.d(tag, "GooglePlayServicesRepairableException", e);
		} catch (IllegalStateException e) {
			Log.d(tag, "IllegalStateException", e);
		} catch (IOException e) {
			Log.d(tag, "IOException", e);
		} catch (Exception e) {
			Log.d(tag, "Exception", e);
		}

		if (info != null) {
			return info.getId();
		} else {
			// A fixed string instead of null, so callers can append the result into a delimited
			// record unchanged.
			return "UNABLE-TO-RETRIEVE";
		}
	}

}
