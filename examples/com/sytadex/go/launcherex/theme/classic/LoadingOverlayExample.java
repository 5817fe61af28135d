/*
 * Shows the loading overlay, changes its text and hides it through the LoadingViewManager
 * singleton, watching the windows it has added through the window manager's shadow. Printing
 * before and after idleFor shows whether the window outlasts hide() until 500 ms of main-looper
 * time have run. reset() at the end clears the singleton so another test starts fresh.
 */
package com.sytadex.go.launcherex.theme.classic;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerImpl;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

/**
 * Shows the loading overlay with a message, changes the message, hides it, and prints what the
 * window shows and when it is gone.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadingOverlayExample {

	@Test
	public void run() {
		Context context = RuntimeEnvironment.getApplication();
		ShadowWindowManagerImpl windows = (ShadowWindowManagerImpl) shadowOf(
				(WindowManagerImpl) context.getSystemService(Context.WINDOW_SERVICE));
		LoadingViewManager loading = LoadingViewManager.getInstance(context);

		loading.show();
		loading.setMessage("Loading theme...");
		print(windows);
		loading.setMessage("Applying theme...");
		print(windows);
		loading.hide();
		print(windows);
		// 500 ms is longer than the 300 ms fade in LoadingView.startHide, so any work that waits
		// on that fade has run before the last print.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		print(windows);
		LoadingViewManager.reset();
	}

	/**
	 * The first added window is taken to be the overlay and cast to ViewGroup. Its children print
	 * in order, and anything that is not a TextView shows as its class's simple name, for example
	 * ProgressBar.
	 */
	private static void print(ShadowWindowManagerImpl windows) {
		if (windows.getViews().isEmpty()) {
			System.out.println("overlay gone");
			return;
		}
		ViewGroup overlay = (ViewGroup) windows.getViews().get(0);
		for (int i = 0; i < overlay.getChildCount(); i++) {
			View child = overlay.getChildAt(i);
			System.out.println("overlay shows: " + (child instanceof TextView
					? "text \"" + ((TextView) child).getText() + "\"" : child.getClass().getSimpleName()));
		}
	}
}
