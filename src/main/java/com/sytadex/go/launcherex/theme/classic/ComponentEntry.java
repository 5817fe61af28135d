/*
 * Holds one app component's full name, package, label and enabled flag as plain fields.
 */
package com.sytadex.go.launcherex.theme.classic;

import android.content.ComponentName;

public final class ComponentEntry {
	public ComponentName component;// 完整的包名（包名+类名）
	public String packageName;
	public String label;
	public boolean enabled;
}
