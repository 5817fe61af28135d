/*
 * Static display size and density, defaulting to a 720x1280 screen at density 2.
 */
package com.evrotia.goscreenlock.theme.venus;

/**
 * Display size in pixels and density, filled by ThemeConfig.init.
 */
public final class DisplayUtil {
	public static float width = 720;
	public static float height = 1280;
	public static float density = 2;

	/**
	 * Rounds to the nearest pixel for positive input: 10.3 dp at density 2 gives 20.6 + 0.5,
	 * truncated to 21.
	 */
	public static int dpToPx(float dp) {
		return (int) (dp * density + 0.5f);
	}
}
