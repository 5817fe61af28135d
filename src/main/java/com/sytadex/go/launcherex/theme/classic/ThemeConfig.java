/*
 * Static theme-store settings: a base URL, a shared theme list and a loaded flag.
 */
package com.sytadex.go.launcherex.theme.classic;

import java.util.ArrayList;
import java.util.List;

public final class ThemeConfig {

	private static boolean loaded = false;
	public static String baseUrl = "http://themestore.example/launcherzthemestore/";
	public static List themeList = new ArrayList();

}
