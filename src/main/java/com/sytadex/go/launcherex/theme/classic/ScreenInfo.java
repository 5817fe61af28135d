/*
 * Static screen measurements, all 0 until init() fills them from the context's Resources and
 * default display. heightPixels may leave out system decoration, while the real metrics cover the
 * whole panel. Bars the system does not define read as 0.
 */
package com.sytadex.go.launcherex.theme.classic;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * Screen sizes in pixels, read by init().
 */
public final class ScreenInfo {
	public static int sWidthPixels;
	public static int sHeightPixels;
	public static int sStatusBarHeight;
	private static int sRealHeightPixels;
	private static int sNavigationBarHeight;

	public static void init(Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		sWidthPixels = metrics.widthPixels;
		sHeightPixels = metrics.heightPixels;
		sStatusBarHeight = systemDimension(resources, "status_bar_height");
		sNavigationBarHeight = systemDimension(resources, "navigation_bar_height");
		DisplayMetrics real = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(real);
		sRealHeightPixels = real.heightPixels;
	}

	private static int systemDimension(Resources resources, String name) {
		int id = resources.getIdentifier(name, "dimen", "android");
		// getIdentifier returns 0 when the dimension does not exist, and the size then reads as 0.
		return id > 0 ? resources.getDimensionPixelSize(id) : 0;
	}

	/**
	 * Height of the whole display, system bars included.
	 */
	public static int getRealScreenHeight() {
		return sRealHeightPixels;
	}

	public static int getScreenHeight() {
		return sHeightPixels;
	}

	public static int getNavigationBarHeight() {
		return sNavigationBarHeight;
	}
}
