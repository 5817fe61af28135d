/*
 * Answers whether a page is being shown for the first time, using a named preferences file.
 */
package com.sytadex.go.launcherex.theme.classic;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 读取页面是否首次显示的偏好设置
 */
public final class FirstShowPrefs {
	private Context context;
	private String prefsName = "";

	public FirstShowPrefs(Context context, String prefsName) {
		this.context = context;
		this.prefsName = prefsName;
	}

	public final boolean isFirstShow() {
		SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_WORLD_READABLE);
		// An absent key counts as a first show, so this returns true until the key is stored.
		return prefs.getBoolean("key_view_page_first_show", true);
	}
}
