// Stand-in for the maker's statistics SDK, which no registry serves. It keeps each uploaded line
// in the file UPLOAD_FILE under the app's files folder, one line each, instead of sending it.
package com.sytadex.go.statistic;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public final class StatisticsManager {
	public static final String UPLOAD_FILE = "statistics_upload.txt";

	private static StatisticsManager instance;
	private final Context context;

	private StatisticsManager(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized StatisticsManager getInstance(Context context) {
		if (instance == null) {
			instance = new StatisticsManager(context);
		}
		return instance;
	}

	public static String getSdkVersion(Context context) {
		return String.valueOf(Build.VERSION.SDK_INT);
	}

	public synchronized void upload(String line) {
		try {
			FileWriter writer = new FileWriter(new File(context.getFilesDir(), UPLOAD_FILE), true);
			try {
				writer.write(line + "\n");
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			Log.e("StatisticsManager", "upload failed", e);
		}
	}
}
