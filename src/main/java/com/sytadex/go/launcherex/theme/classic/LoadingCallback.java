/*
 * Callback for the end of LoadingView's fade-out.
 */
package com.sytadex.go.launcherex.theme.classic;

/**
 * Called by LoadingView when its hide animation has ended.
 */
public interface LoadingCallback {
	void dismiss();
}
