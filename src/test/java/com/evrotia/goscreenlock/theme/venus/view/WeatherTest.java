/*
 * Checks the weather panel, which is fed two ways. Weather bundles from the host arrive through
 * start or onMonitor, and WeatherService fetches from a local WeatherServer whose address is
 * stored in the temperature-unit preferences before each test. The same preferences hold the unit,
 * location type, location key and refresh interval, which tests change between calls. Fetches end
 * in WeatherService.ACTION_WEATHER broadcasts, and failure() reads the message of the first one
 * marked unsuccessful. The default locale is restored after each test because one test switches it
 * to French.
 */
package com.evrotia.goscreenlock.theme.venus.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.evrotia.goscreenlock.theme.venus.weather.util.TempUnitHelper;
import com.evrotia.goscreenlock.theme.venus.weather.util.WeatherFetcher;
import com.evrotia.goscreenlock.theme.venus.weather.util.WeatherService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import weatherserver.WeatherServer;

public class WeatherTest extends HostTestBase {
	/**
	 * Captured once when the class loads, so stopServer restores the locale a test changed.
	 */
	private static final Locale LOCALE = Locale.getDefault();
	private WeatherServer server;

	@Before
	public void startServer() throws Exception {
		server = new WeatherServer(new File(WeatherServer.DATA), 0);
		// The server's address is committed under KEY_SERVER before any test starts RootView, so
		// fetches go to it.
		settings().putString(WeatherService.KEY_SERVER, server.getAddress()).commit();
	}

	@After
	public void stopServer() {
		server.stop();
		Locale.setDefault(LOCALE);
	}

	private SharedPreferences.Editor settings() {
		// Each call opens a new editor, so each chain of puts takes effect only through its own
		// commit().
		return app.getSharedPreferences(TempUnitHelper.PREFS, Context.MODE_PRIVATE).edit();
	}

	private static Bundle weather(String city, int code, float curr, float high, float low) {
		// Built on the base bundle, so one bundle can both start the host and serve as a weather
		// update. Temperatures are sent in Fahrenheit.
		Bundle data = bundle();
		data.putString("type", "weather");
		data.putString("cityname", city);
		data.putInt("weathertype", code);
		data.putFloat("currtemperature", curr);
		data.putFloat("hightemperature", high);
		data.putFloat("lowtemperature", low);
		return data;
	}

	/** Temperature, condition, city and high/low as the panel shows them. */
	private List<String> panel() {
		WeatherPanelView panel = find(WeatherPanelView.class);
		// Child 3 is skipped; child 4 holds high/low.
		return Arrays.asList(text(panel, 0), text(panel, 1), text(panel, 2), text(panel, 4));
	}

	private static String text(WeatherPanelView panel, int child) {
		return ((TextView) panel.getChildAt(child)).getText().toString();
	}

	private List<String> forecast() {
		List<String> texts = texts(find(WeatherPanelView.class));
		// The last ten texts are the five forecast columns, each a condition and a low/high.
		return texts.subList(texts.size() - 10, texts.size());
	}

	@Test
	public void hostBundleAndWeatherUpdateFillThePanel() {
		start(weather("Paris", 3, 50, 59, 41));
		// With the default unit and English locale, temperatures show as sent. Code 3 shows
		// "Cloudy" and code 5 shows "Rain".
		assertEquals(Arrays.asList("50°", "Cloudy", "Paris", "59°/41°"), panel());

		root.onMonitor(weather("Rome", 5, 68, 77, 59));
		assertEquals(Arrays.asList("68°", "Rain", "Rome", "77°/59°"), panel());
	}

	@Test
	public void codeOneBlanksThePanel() {
		start(weather("Paris", 3, 50, 59, 41));
		root.onMonitor(weather("Paris", 1, 50, 59, 41));

		// Code 1 empties all four texts.
		assertEquals(Arrays.asList("", "", "", ""), panel());
	}

	@Test
	public void unitTwoOrLocaleUnitOffEnglishShowsCelsius() {
		settings().putInt(TempUnitHelper.KEY_TEMP_UNIT, 2).commit();
		start(weather("Paris", 3, 50, 59, 41));
		// Unit 2 converts to Celsius: (50 − 32) × 5/9 = 10, 59 gives 15, and 41 gives 5.
		assertEquals(Arrays.asList("10°", "Cloudy", "Paris", "15°/5°"), panel());

		Locale.setDefault(Locale.FRENCH);
		settings().putInt(TempUnitHelper.KEY_TEMP_UNIT, 0).commit();
		root.onMonitor(weather("Paris", 3, 50, 59, 41));
		// Unit 0 follows the locale, and French gives Celsius.
		assertEquals("10°", panel().get(0));

		settings().putInt(TempUnitHelper.KEY_TEMP_UNIT, 1).commit();
		root.onMonitor(weather("Paris", 3, 50, 59, 41));
		// Unit 1 shows Fahrenheit even under the French locale.
		assertEquals("50°", panel().get(0));
	}

	@Test
	public void serviceFetchesCachesAndFillsFiveForecastColumnsFromDayTwo() throws Exception {
		start(bundle());
		// WeatherService only runs once the started-service intents are turned into services.
		createStartedServices();
		waitFor(() -> "Beijing".equals(panel().get(2)));

		assertEquals(Arrays.asList("77°", "Sunny", "Beijing", "84°/66°"), panel());
		// Forecast columns show low/high, the reverse of the panel's high/low.
		assertEquals(Arrays.asList("CLOUDY", "63°/80°", "RAIN", "60°/72°", "OVERCAST", "62°/75°",
				"SUNNY", "67°/86°", "SNOW", "25°/36°"), forecast());
		// A successful fetch leaves the cache file behind.
		assertTrue(new File(app.getFilesDir(), WeatherFetcher.CACHE_FILE).exists());
	}

	/** Starts the lock screen with no weather from the host and the Beijing forecast cached. */
	private String cityShownFromCache(int locationType, String savedKey, int refreshMinutes) throws Exception {
		String line = Files.readAllLines(new File(WeatherServer.DATA).toPath()).get(0);
		FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), WeatherFetcher.CACHE_FILE));
		// Everything after the first tab of the data file's first line is written as the cache.
		out.write(line.substring(line.indexOf('\t') + 1).getBytes(StandardCharsets.UTF_8));
		out.close();
		settings().putInt(TempUnitHelper.KEY_LOCATION_TYPE, locationType)
				.putString(TempUnitHelper.KEY_LOCATION_KEY, savedKey)
				.putInt(TempUnitHelper.KEY_REFRESH_INTERVAL, refreshMinutes).commit();
		start(bundle());
		String city = panel().get(2);
		// Destroyed here so the same test can call this again. tearDown then skips the destroy.
		destroy();
		return city;
	}

	@Test
	public void startShowsTheCacheWhenTheLocationRuleAllows() throws Exception {
		// Type 1 shows the cache only with refresh interval 0. Type 2 shows it only when the saved
		// key is 101010100; another key leaves the city blank.
		assertEquals("Beijing", cityShownFromCache(1, "", 0));
		assertEquals("", cityShownFromCache(1, "", 30));
		assertEquals("Beijing", cityShownFromCache(2, "101010100", 0));
		assertEquals("", cityShownFromCache(2, "101020100", 0));
	}

	@Test
	public void reflushFetchesAgainAndAnUnknownKeyLeavesThePanel() throws Exception {
		settings().putInt(TempUnitHelper.KEY_LOCATION_TYPE, 2)
				.putString(TempUnitHelper.KEY_LOCATION_KEY, "101010100").commit();
		start(bundle());
		createStartedServices();
		waitFor(() -> "Beijing".equals(panel().get(2)));

		settings().putString(TempUnitHelper.KEY_LOCATION_KEY, "101020100").commit();
		// A forced refresh with the new key replaces Beijing with Shanghai.
		root.reflushWeatherInfo(true);
		waitFor(() -> "Shanghai".equals(panel().get(2)));

		settings().putString(TempUnitHelper.KEY_LOCATION_KEY, "nowhere").commit();
		root.reflushWeatherInfo(true);
		waitFor(() -> failure() != null);
		// An unknown key fails with a message naming it, and the panel keeps the last good
		// weather.
		assertTrue(failure(), failure().contains("nowhere"));
		assertEquals(Arrays.asList("64°", "Rain", "Shanghai", "70°/58°"), panel());
	}

	@Test
	public void aRefreshIntervalFetchesAgainWhenItPasses() throws Exception {
		settings().putInt(TempUnitHelper.KEY_LOCATION_TYPE, 2).putInt(TempUnitHelper.KEY_REFRESH_INTERVAL, 30)
				.putString(TempUnitHelper.KEY_LOCATION_KEY, "101010100").commit();
		start(bundle());
		createStartedServices();
		waitFor(() -> "Beijing".equals(panel().get(2)));

		settings().putString(TempUnitHelper.KEY_LOCATION_KEY, "101020100").commit();
		// 29 minutes of looper time plus 300 ms of real time falls short of the 30-minute
		// interval, so the old city stays.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(29));
		run(300);
		assertEquals("Beijing", panel().get(2));
		// The last minute completes the interval and starts a fetch with the new key.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		waitFor(() -> "Shanghai".equals(panel().get(2)));
	}

	@Test
	public void anErrorReplyWithNoBodyFailsNamingItsStatus() throws Exception {
		HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// A response length of -1 tells HttpExchange to send the headers with no body.
		failing.createContext("/forecast", exchange -> exchange.sendResponseHeaders(503, -1));
		failing.start();
		settings().putString(WeatherService.KEY_SERVER, "http://localhost:" + failing.getAddress().getPort()).commit();
		try {
			start(bundle());
			createStartedServices();
			waitFor(() -> failure() != null);
		} finally {
			// The failing server is stopped even if waiting for the failure times out.
			failing.stop(0);
		}
		// The failure message must include the reply status, 503.
		assertTrue(failure(), failure().contains("503"));
	}

	private String failure() {
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			// A missing "issucced" extra defaults to true, so only broadcasts marked unsuccessful
			// count, and the first one is returned.
			if (WeatherService.ACTION_WEATHER.equals(intent.getAction()) && !intent.getBooleanExtra("issucced", true)) {
				return intent.getStringExtra("msg");
			}
		}
		return null;
	}
}
