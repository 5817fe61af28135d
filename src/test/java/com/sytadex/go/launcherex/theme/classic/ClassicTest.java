/*
 * Runs three Robolectric checks on helpers of the classic theme: the loading overlay singleton,
 * the spring interpolator and the first-show preference. The overlay test reads the views held by
 * Robolectric's shadow window manager, so it checks what was really added to the window and not
 * some view the manager keeps. It resets the singleton first, so that the instance starts with no
 * overlay left by earlier tests. The spring test samples the curve at 200 even steps, and the
 * preference test changes the answer by writing the key straight into the named preferences file.
 */
package com.sytadex.go.launcherex.theme.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerImpl;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ClassicTest {

	/**
	 * Treats the overlay's last child as the message TextView; with no children the index is -1,
	 * getChildAt gives null and the call to getText throws.
	 */
	private static String message(View overlay) {
		ViewGroup group = (ViewGroup) overlay;
		return ((TextView) group.getChildAt(group.getChildCount() - 1)).getText().toString();
	}

	@Test
	public void overlayShowsOnceTakesMessagesAndGoesAfterItsHideAnimation() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowWindowManagerImpl windows = (ShadowWindowManagerImpl) shadowOf(
				(WindowManagerImpl) app.getSystemService(Context.WINDOW_SERVICE));
		LoadingViewManager.reset();
		LoadingViewManager manager = LoadingViewManager.getInstance(app);

		manager.show();
		manager.setMessage("Applying theme");
		// A second show must not add a second window, which the size check of 1 confirms, and the
		// message set before it must survive.
		manager.show();
		List<View> shown = windows.getViews();
		assertEquals(1, shown.size());
		assertEquals("Applying theme", message(shown.get(0)));
		// Reusing the view from the earlier list shows that setMessage updates the attached window
		// in place and does not replace it.
		manager.setMessage("Almost done");
		assertEquals("Almost done", message(shown.get(0)));

		manager.hide();
		// The view is still attached right after hide, because removal waits for the hide
		// animation.
		assertEquals(1, windows.getViews().size());
		// Advancing the main looper by 500 ms runs the pending animation callbacks; a hide
		// animation longer than that would leave the view attached and fail the next check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(0, windows.getViews().size());

		// getInstance hands back the cached instance until reset clears it.
		assertSame(manager, LoadingViewManager.getInstance(app));
		LoadingViewManager.reset();
		assertNotSame(manager, LoadingViewManager.getInstance(app));
	}

	@Test
	public void springStartsAtTheTargetEndsAtOneAndSimulatesItsDuration() {
		SpringInterpolator spring = new SpringInterpolator(new SpringInterpolator.SpringConfig());
		long duration = spring.getDuration();
		// Passing the duration as the assertion message shows its value when it falls outside 1 to
		// 4999 ms.
		assertTrue(String.valueOf(duration), duration > 0 && duration < 5000);

		assertEquals(0f, spring.getInterpolation(0f), 0.001f);
		float value = 0;
		// Feeds the inputs 0.005, 0.01 and so on up to 1.0 in increasing order, as an animator
		// would, and checks only the last value.
		for (int step = 1; step <= 200; step++) {
			value = spring.getInterpolation(step / 200f);
		}
		assertEquals(1f, value, 0.01f);

		SpringInterpolator.SpringConfig timed = new SpringInterpolator.SpringConfig();
		// An explicit duration replaces the simulated one: getDuration returns 400 as given.
		timed.duration = 400;
		assertEquals(400, new SpringInterpolator(timed).getDuration());
	}

	@Test
	public void firstShowUntilTheKeyIsStoredFalse() {
		Application app = RuntimeEnvironment.getApplication();
		FirstShowPrefs prefs = new FirstShowPrefs(app, "theme_prefs");
		assertTrue(prefs.isFirstShow());

		// commit writes synchronously, and the prefs object was built before the write, so
		// isFirstShow must read the store on each call rather than keep its first answer.
		app.getSharedPreferences("theme_prefs", Context.MODE_PRIVATE).edit()
				.putBoolean("key_view_page_first_show", false).commit();
		assertFalse(prefs.isFirstShow());
	}
}
