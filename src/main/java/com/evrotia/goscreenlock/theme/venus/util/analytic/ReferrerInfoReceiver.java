/*
 * Handles the Play Store install-referrer broadcast when it carries a "referrer" extra. A
 * background thread builds a "||"-delimited statistics record from device, app, uid and
 * advertising-ID values and hands it to StatisticsManager for upload. Meanwhile the same intent is
 * forwarded synchronously to AnalyticsReceiver. Each helper that feeds the record falls back to a
 * fixed default when its lookup fails.
 */
package com.evrotia.goscreenlock.theme.venus.util.analytic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.sytadex.go.statistic.StatisticsManager;
import com.sytadex.go.statistic.util.DeviceUtil;
import com.sytadex.go.statistic.util.TimeUtil;
import com.google.android.apps.analytics.AnalyticsReceiver;
import com.evrotia.goscreenlock.theme.venus.R;

import java.io.IOException;
import java.io.InputStream;

public class ReferrerInfoReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
		if (intent != null) {
			String intentAction = intent.getAction();
			if (null != intentAction) {
				if ("com.android.vending.INSTALL_REFERRER".equals(intentAction)) {
					final String referrer = intent.getStringExtra("referrer");
					if (referrer != null) {
						// Built on its own thread because buildReferrer reads a raw resource,
						// queries the package manager and blocks on the advertising-ID lookup,
						// none of which may run on the main thread where onReceive runs.
						new Thread("GA_UPLOAD_THREAD") {
							public final void run() {
								super.run();

								String message = buildReferrer(context, referrer);
								StatisticsManager.getInstance(context).upload(message);
							}
						}.start();
						AnalyticsReceiver ar = new AnalyticsReceiver();
						// Exceptions from the forwarded receiver are caught so they cannot abort
						// this broadcast.
						try {
							ar.onReceive(context, intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	/**
	 * Fields are positional, and each is followed by "||" except the advertising ID, which ends
	 * the record. The runs of bare "||" write empty fields, so removing or reordering an append
	 * shifts every later field. Example:
	 * "45||<product>||<time>||451||<referrer>||k001||1||<imei>||<uid>||…".
	 */
	public static String buildReferrer(Context context, String referrer) {

		StringBuilder sb = new StringBuilder(20);
		sb.append("45||");
		sb.append(DeviceUtil.getProductName(context)).append("||");
		sb.append(TimeUtil.formatTime(System.currentTimeMillis())).append("||");
		sb.append("451||");
		sb.append(referrer).append("||");
		sb.append("k001||");
		sb.append("1||");
		sb.append(DeviceUtil.getImei(context)).append("||");
		sb.append(readUid(context)).append("||");
		sb.append(getVersionCode(context)).append("||");
		sb.append(getVersionName(context)).append("||");
		sb.append("||");
		sb.append("||");
		sb.append("||");
		sb.append(DeviceUtil.getAndroidId(context)).append("||");
		sb.append(StatisticsManager.getSdkVersion(context)).append("||");
		sb.append("||");
		sb.append("||");
		sb.append(AdvertisingIdHelper.getInstance(context).getAdvertisingId());

		return sb.toString();
	}

	/**
	 * Does one read of at most 64 bytes from the uid raw resource and trims the resulting text.
	 * The default "200" survives only when the read throws IOException. The stream is closed in
	 * finally in all cases.
	 */
	private static String readUid(Context context) {
		
		String uid = "200"; // 没有读到uid则使用默认值
		InputStream is = context.getResources().openRawResource(R.raw.uid);
		byte[] buff = new byte[64];
		try {
			int count = is.read(buff);
			byte[] read = new byte[count];
			for (int i = 0; i < count; i++) {
				read[i] = buff[i];
			}
			uid = new String(read);
			uid = uid.trim();

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return uid;
	}

	/**
	 * Returns versionCode as a decimal string, or "unknown" when the package lookup throws.
	 */
	private static String getVersionCode(Context context) {
		String code = "unknown";

		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
			if (info != null) {
				code = info.versionCode + "";
			}
		} catch (Exception e) {

		}

		return code;
	}

	/**
	 * Concatenating with "" turns a null versionName into the text "null" rather than "unknown".
	 */
	private static String getVersionName(Context context) {
		String name = "unknown";

		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
			if (info != null) {
				name = info.versionName + "";
			}
		} catch (Exception e) {

		}

		return name;
	}

}
