/*
 * Reads back the last forecast that WeatherService wrote to the app's files directory and parses
 * it.
 */
package com.evrotia.goscreenlock.theme.venus.weather.util;

import android.content.Context;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the forecast that WeatherService cached.
 */
public final class WeatherFetcher {
	public static final String CACHE_FILE = "weather_cache";

	private final Context context;

	public WeatherFetcher(Context context) {
		this.context = context;
	}

	/**
	 * The cached forecast, or null when there is none.
	 */
	public ForecastParser fetch() {
		File file = new File(context.getFilesDir(), CACHE_FILE);
		if (!file.exists()) {
			return null;
		}
		// The whole file is read in one buffer sized from its length at this moment.
		byte[] data = new byte[(int) file.length()];
		try {
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			try {
				// readFully throws EOFException, an IOException, if the file holds fewer bytes
				// than expected.
				in.readFully(data);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// A read failure looks the same to callers as a missing cache: null.
			return null;
		}
		ForecastParser parser = new ForecastParser();
		// Bytes that do not parse as a forecast also give null, never a half-filled parser.
		return parser.parse(data) ? parser : null;
	}
}
