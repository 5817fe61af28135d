/*
 * Plain record of one theme's package name, display name and path.
 */
package com.sytadex.go.launcherex.theme.classic;

/**
 * 主题相关属性
 */
public final class ThemeInfo {
	public String packageName;
	public String name;
	public String path;
}
