/*
 * A started service that loads the forecast on a background thread. onCreate registers the refresh
 * receiver and schedules the first timed fetch. Each onStartCommand fetches once. Every fetch runs
 * load() on a new "weather" thread and broadcasts ACTION_WEATHER with the result. The cache is
 * written only for answers that ForecastParser accepts, so WeatherFetcher never finds an
 * unparseable file written by a fetch.
 */
package com.evrotia.goscreenlock.theme.venus.weather.util;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Fetches the forecast from the weather server, caches the raw answer for WeatherFetcher and
 * broadcasts it to RootView. Fetches on start, on a "weatherreflush" broadcast (forced, or when
 * nothing is cached) and every refresh interval when one is set. The server's address is the
 * setting KEY_SERVER in TempUnitHelper.PREFS.
 */
public final class WeatherService extends Service {
	public static final String ACTION_WEATHER = "com.evrotia.goscreenlock.theme.venus.weatherdfilter";
	public static final String ACTION_REFLUSH = "com.evrotia.goscreenlock.theme.venus.weatherreflush";
	public static final String KEY_SERVER = "weather_server";
	public static final String DEFAULT_SERVER = "http://localhost:8642";

	/**
	 * Created in onCreate, so its Runnables run on the main thread.
	 */
	private Handler handler;

	/**
	 * The interval is read again after every run, so a new setting takes effect from the next run.
	 * Setting it to 0 ends the chain.
	 */
	private final Runnable timedRefresh = new Runnable() {
		@Override
		public void run() {
			fetch();
			scheduleRefresh();
		}
	};

	private final BroadcastReceiver reflushReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// An unforced request fetches only when nothing is cached.
			if (intent.getBooleanExtra("weather_isforce_reflush", false) || !cacheFile().exists()) {
				fetch();
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler();
		registerReceiver(reflushReceiver, new IntentFilter(ACTION_REFLUSH));
		// Scheduling happens only here, not on each start, so repeated starts do not add more
		// timers. The first timed fetch comes one interval after creation.
		scheduleRefresh();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		fetch();
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(reflushReceiver);
		// Drops the pending timed fetch. A fetch thread already running still finishes and
		// broadcasts.
		handler.removeCallbacks(timedRefresh);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void scheduleRefresh() {
		int minutes = TempUnitHelper.getRefreshInterval(this);
		if (minutes > 0) {
			// The multiplication is done in long, so large intervals cannot overflow: 60 minutes
			// gives 3,600,000 ms.
			handler.postDelayed(timedRefresh, minutes * 60000L);
		}
	}

	private File cacheFile() {
		return new File(getFilesDir(), WeatherFetcher.CACHE_FILE);
	}

	private void fetch() {
		// A new thread per call, so overlapping fetches can run side by side. The broadcast is
		// sent from that worker thread.
		new Thread("weather") {
			@Override
			public void run() {
				sendBroadcast(load());
			}
		}.start();
	}

	/**
	 * In automatic mode the server locates the caller; otherwise it is asked for the saved key.
	 */
	private Intent load() {
		Intent result = new Intent(ACTION_WEATHER);
		try {
			String url = getSharedPreferences(TempUnitHelper.PREFS, MODE_PRIVATE)
					.getString(KEY_SERVER, DEFAULT_SERVER) + "/forecast";
			// Any location type other than 1 asks for the saved key, URL-encoded as UTF-8.
			if (TempUnitHelper.getUnitType(this) != 1) {
				url += "?key=" + URLEncoder.encode(TempUnitHelper.getSavedLocation(this).getKey(), "UTF-8");
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// Connecting and reading may each take up to 10 s before a SocketTimeoutException ends
			// up as a failed result.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			int status = connection.getResponseCode();
			// For a non-200 answer, the error body, when there is one, is added to the message;
			// for example "HTTP 404: ...".
			if (status != HttpURLConnection.HTTP_OK) {
				InputStream error = connection.getErrorStream();
				throw new IOException("HTTP " + status + (error == null ? "" : ": " + new String(readAll(error), "UTF-8")));
			}
			byte[] data = readAll(connection.getInputStream());
			ForecastParser parser = new ForecastParser();
			// Parsing comes before the write, so a bad answer leaves the previous cache untouched.
			if (!parser.parse(data)) {
				throw new IOException("not a forecast");
			}
			// Replaces the whole cache file with the new answer.
			FileOutputStream out = new FileOutputStream(cacheFile());
			try {
				out.write(data);
			} finally {
				out.close();
			}
			// Receivers get the day-0 code as "type" and Fahrenheit temperatures as given by the
			// server. The raw bytes go under the key "preivew" exactly as spelled.
			result.putExtra("issucced", true);
			result.putExtra("cityname", parser.getCityName());
			result.putExtra("type", parser.getCode());
			result.putExtra("curr", parser.getTemp());
			result.putExtra("high", parser.getTempHigh());
			result.putExtra("low", parser.getTempLow());
			result.putExtra("preivew", data);
		} catch (IOException e) {
			result.putExtra("issucced", false);
			result.putExtra("msg", e.getMessage());
		}
		return result;
	}

	/**
	 * Reads in 4 KB chunks until end of stream, and closes the stream even when a read fails.
	 */
	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[4096];
			for (int count; (count = in.read(buffer)) != -1;) {
				out.write(buffer, 0, count);
			}
		} finally {
			in.close();
		}
		return out.toByteArray();
	}
}
