/*
 * Parses the server's JSON forecast. The parser's own fields become today's values, and getItems()
 * holds one ForecastParser per day in array order. Callers create a parser, call parse(), and read
 * the getters only if it returned true. On a true return, getPreview() holds the exact bytes that
 * were parsed, which WeatherService writes to the cache.
 */
package com.evrotia.goscreenlock.theme.venus.weather.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Reads the weather server's answer, for example
 * {"key":"101010100","city":"Beijing","days":[{"code":2,"icon":2,"temp":77,"high":84,"low":66,"desc":"Sunny"},...]}
 * with temperatures in Fahrenheit. Day 0 is today and gives the current weather; each day is
 * also an item of its own.
 */
public final class ForecastParser {
	private String locationKey;
	private String cityName;
	private int code = 1;
	private int iconCode;
	private float temp = 10000;
	private float tempHigh = 10000;
	private float tempLow = 10000;
	private String description;
	private byte[] preview;
	/**
	 * A raw list whose elements are ForecastParser instances, one per day. It stays empty until a
	 * parse succeeds.
	 */
	private ArrayList items = new ArrayList();

	/**
	 * Returns false, leaving no items, when the data is null or not a forecast.
	 */
	public boolean parse(byte[] data) {
		if (data == null) {
			return false;
		}
		try {
			// The bytes are decoded as UTF-8 whatever the server declared.
			JSONObject root = new JSONObject(new String(data, StandardCharsets.UTF_8));
			JSONArray days = root.getJSONArray("days");
			ArrayList parsed = new ArrayList();
			// Each day gets a fresh parser, so one bad day, say one missing "desc", fails the
			// whole parse.
			for (int i = 0; i < days.length(); i++) {
				ForecastParser day = new ForecastParser();
				day.readDay(days.getJSONObject(i));
				parsed.add(day);
			}
			// With no days, getJSONObject(0) throws and the answer is not a forecast.
			readDay(days.getJSONObject(0));
			// A missing "key" or "city" returns false after readDay has already overwritten
			// today's fields. items and preview are only replaced on success.
			locationKey = root.getString("key");
			cityName = root.getString("city");
			preview = data;
			items = parsed;
			return true;
		} catch (JSONException e) {
			return false;
		}
	}

	/**
	 * All six keys are required, or JSONException is thrown. getInt truncates a fractional code,
	 * so 2.7 becomes 2, and temperatures keep their fraction, so 77.5 stays 77.5f.
	 */
	private void readDay(JSONObject day) throws JSONException {
		code = day.getInt("code");
		iconCode = day.getInt("icon");
		temp = (float) day.getDouble("temp");
		tempHigh = (float) day.getDouble("high");
		tempLow = (float) day.getDouble("low");
		description = day.getString("desc");
	}

	public String getLocationKey() {
		return locationKey;
	}

	public String getCityName() {
		return cityName;
	}

	public int getCode() {
		return code;
	}

	public int getIconCode() {
		return iconCode;
	}

	public float getTemp() {
		return temp;
	}

	public float getTempHigh() {
		return tempHigh;
	}

	public float getTempLow() {
		return tempLow;
	}

	public String getDescription() {
		return description;
	}

	public byte[] getPreview() {
		return preview;
	}

	public ArrayList getItems() {
		return items;
	}
}
