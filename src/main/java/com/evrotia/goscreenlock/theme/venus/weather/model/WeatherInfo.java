/*
 * Plain holder of one weather state, with fields that start out as no data and are filled through
 * setters.
 */
package com.evrotia.goscreenlock.theme.venus.weather.model;

/**
 * Weather shown by the panels. Temperatures are in Fahrenheit, 10000 meaning none. Codes 0 and
 * 1 carry no weather data.
 */
public final class WeatherInfo {
	private boolean serviceOpened;
	private String address;
	/**
	 * Starting at 1 means a new instance reports hasData() as false until a real code is set.
	 */
	private int code = 1;
	private int iconCode;
	/**
	 * 10000 marks a missing temperature. It has to be checked before any conversion, because
	 * TemperatureConverter would turn it into about 5537.8.
	 */
	private float temp = 10000;
	private float tempHigh = 10000;
	private float tempLow = 10000;
	private String description;
	private byte[] rawData;

	public boolean hasData() {
		// Every code except 0 and 1 counts as data, including negative ones.
		return code != 0 && code != 1;
	}

	public void setServiceOpened(boolean serviceOpened) {
		this.serviceOpened = serviceOpened;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setIconCode(int iconCode) {
		this.iconCode = iconCode;
	}

	public float getTemp() {
		return temp;
	}

	public void setTemp(float temp) {
		this.temp = temp;
	}

	public float getTempHigh() {
		return tempHigh;
	}

	public void setTempHigh(float tempHigh) {
		this.tempHigh = tempHigh;
	}

	public float getTempLow() {
		return tempLow;
	}

	public void setTempLow(float tempLow) {
		this.tempLow = tempLow;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * The weather server's raw forecast answer, parsed by ForecastParser.
	 */
	public byte[] getRawData() {
		return rawData;
	}

	public void setRawData(byte[] rawData) {
		// The array is stored as given, not copied, so later changes by the caller show through.
		this.rawData = rawData;
	}
}
