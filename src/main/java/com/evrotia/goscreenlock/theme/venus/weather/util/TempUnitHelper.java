/*
 * Static readers of the weather settings, each opening PREFS on its context at call time, so the
 * latest stored values are always read.
 */
package com.evrotia.goscreenlock.theme.venus.weather.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The weather settings, kept in the theme's own SharedPreferences PREFS.
 */
public final class TempUnitHelper {
	public static final String PREFS = "weather_settings";
	/** 0 by locale, 1 Fahrenheit, 2 Celsius. */
	public static final String KEY_TEMP_UNIT = "temp_unit";
	/** 1 locates automatically, any other value uses the saved location. */
	public static final String KEY_LOCATION_TYPE = "location_type";
	/** Minutes between timed refreshes, 0 for none. */
	public static final String KEY_REFRESH_INTERVAL = "refresh_interval";
	public static final String KEY_LOCATION_KEY = "location_key";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static int getTempUnit(Context context) {
		return prefs(context).getInt(KEY_TEMP_UNIT, 0);
	}

	public static int getUnitType(Context context) {
		// Defaults to 1, so with nothing stored WeatherService lets the server locate the caller.
		return prefs(context).getInt(KEY_LOCATION_TYPE, 1);
	}

	public static int getRefreshInterval(Context context) {
		return prefs(context).getInt(KEY_REFRESH_INTERVAL, 0);
	}

	public static Location getSavedLocation(Context context) {
		// A new Location is built on every call from whatever key is currently stored.
		return new Location(prefs(context).getString(KEY_LOCATION_KEY, ""));
	}

	/**
	 * Holds only the key. Its constructor is package-private, so only code in this package creates
	 * one.
	 */
	public static final class Location {
		private final String key;

		Location(String key) {
			this.key = key;
		}

		public String getKey() {
			return key;
		}
	}
}
