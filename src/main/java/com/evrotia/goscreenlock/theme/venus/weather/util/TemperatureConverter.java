/*
 * Converts Fahrenheit to Celsius: 77 gives (77 - 32) * 5 / 9 = 25.
 */
package com.evrotia.goscreenlock.theme.venus.weather.util;

public final class TemperatureConverter {

	/**
	 * Fahrenheit to Celsius.
	 */
	public static float convert(float fahrenheit) {
		return (fahrenheit - 32) * 5 / 9;
	}
}
