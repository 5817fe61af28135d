/*
 * Turns design numbers into screen pixels using factors set by init(). Until init() runs, both
 * factors are 1.
 */
package com.evrotia.goscreenlock.theme.venus.util;

import com.evrotia.goscreenlock.theme.venus.ThemeConfig;

/**
 * Scales the layout numbers of the 720x1280 design to the screen in ThemeConfig.
 */
public final class DimensionUtil {
	/**
	 * Text sizes in dip.
	 */
	public static float timeTextSize = 64;
	public static float dateTextSize = 14;

	private static float xFactor = 1;
	private static float yFactor = 1;

	public static void init() {
		// Call this after ThemeConfig holds the real size. For 1080x1920 both factors become 1.5.
		xFactor = ThemeConfig.screenWidth / 720f;
		yFactor = ThemeConfig.screenHeight / 1280f;
	}

	public static int dpToPx(int value) {
		// Truncates toward zero: 65 at factor 1.5 gives 97.5, which becomes 97.
		return (int) (value * xFactor);
	}

	public static int dpToPxY(int value) {
		return (int) (value * yFactor);
	}
}
