/*
 * Shared static state for the lock-screen views, plus helpers that read the current Resources.
 * init() copies the display metrics into DisplayUtil only. It leaves screenWidth and screenHeight
 * alone, so DimensionUtil's factors depend on whoever sets those.
 */
package com.evrotia.goscreenlock.theme.venus;

import android.content.Context;
import android.util.DisplayMetrics;

import java.util.Locale;

/**
 * Screen size and state shared by the lock-screen views.
 */
public final class ThemeConfig {
	public static int screenWidth = 720;
	public static int screenHeight = 1280;
	public static boolean paused = false;

	/**
	 * Reads the display into DisplayUtil, which the bubble views use.
	 */
	public static void init(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		DisplayUtil.width = metrics.widthPixels;
		DisplayUtil.height = metrics.heightPixels;
		DisplayUtil.density = metrics.density;
	}

	/**
	 * Height of the system status bar in pixels, 0 when the system has no such dimension.
	 */
	public static int getStatusBarHeight(Context context) {
		int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		// getIdentifier returns 0 when the name is unknown, hence the id > 0 test before asking
		// for the size.
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
	}

	public static boolean isChinese(Context context) {
		Locale locale = context.getResources().getConfiguration().locale;
		// Only the language code is compared, so zh_CN and zh_TW both count as Chinese.
		return Locale.CHINESE.getLanguage().equals(locale.getLanguage());
	}
}
