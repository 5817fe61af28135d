/*
 * Drives the lock-screen theme from start to unlock inside Robolectric, against a local
 * WeatherServer. The server's address goes into the weather settings before the theme starts. A
 * plain Activity hosts RootView, and the test calls RootView in host order: onActivity, onStart
 * with the bundle, then onResume. It then creates the services the theme asked for and advances
 * the clock so fetched weather can arrive. Touches are aimed from where SlideUnlockView sits in
 * the window. The StatsReporter broadcast is the only thing that finishes the host, so
 * isFinishing() at the end shows whether the unlock was reported.
 */
package com.evrotia.goscreenlock.theme.venus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrotia.goscreenlock.theme.venus.util.DimensionUtil;
import com.evrotia.goscreenlock.theme.venus.view.RootView;
import com.evrotia.goscreenlock.theme.venus.view.SlideUnlockView;
import com.evrotia.goscreenlock.theme.venus.weather.util.TempUnitHelper;
import com.evrotia.goscreenlock.theme.venus.weather.util.WeatherService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

import weatherserver.WeatherServer;

/**
 * Plays the lock-screen host under Robolectric: starts the theme on a 720x1280 screen with a
 * typical host bundle, prints what the screen shows, writes it to target/lockscreen.png, slides
 * the knob home and unlocks on the theme's report, then pauses and destroys it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LockScreenExample {

	@Test
	public void run() throws Exception {
		WeatherServer server = new WeatherServer(new File(WeatherServer.DATA), 0);
		Application app = RuntimeEnvironment.getApplication();
		// This must be committed before RootView starts. WeatherService reads KEY_SERVER from
		// PREFS on every load and falls back to DEFAULT_SERVER without it.
		app.getSharedPreferences(TempUnitHelper.PREFS, Context.MODE_PRIVATE).edit()
				.putString(WeatherService.KEY_SERVER, server.getAddress()).commit();

		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
		// The theme is set before setup(), which runs onCreate and builds the window; a theme set
		// later would not change the already created decor.
		controller.get().setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		final Activity host = controller.setup().get();
		// This receiver stands in for the host. A plain unlock carries no EXTRA_WHAT, so
		// getStringExtra gives null and the message names the home screen.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String what = intent.getStringExtra(StatsReporter.EXTRA_WHAT);
				System.out.println("unlocked, opening " + (what == null ? "the home screen" : what));
				host.finish();
			}
		}, new IntentFilter(StatsReporter.ACTION));

		RootView root = new RootView(host);
		host.setContentView(root);
		root.onActivity(host);
		Bundle data = new Bundle();
		data.putBoolean("isdisplaydate", true);
		data.putString("dateformat", "default");
		data.putBoolean("isquake", true);
		data.putInt("istime24", 1);
		data.putInt("batterylevel", 80);
		data.putBoolean("isfullscreen", true);
		data.putBoolean("isweatherserviceopened", true);
		root.onStart(data);
		root.onResume();

		// The device would create the services the theme started.
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null;) {
			// Robolectric only records started services and never runs them. Each recorded intent
			// is taken from the queue, built into its service class, created and given one start
			// command. Services those services start join the queue, and the loop ends once it is
			// empty.
			Robolectric.buildService(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class),
					started).create().startCommand(0, 1);
		}
		// This runs about 100 rounds of 50 ms, five seconds in all. The sleep gives the real
		// "weather" thread time to talk to the server. idleFor moves the paused main looper on by
		// the same time, so posted work and the resulting broadcast are handled.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end;) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
		}

		printTexts(root);

		// The user presses the knob; the unlock targets show around it.
		View slider = find(root, SlideUnlockView.class);
		int[] at = new int[2];
		slider.getLocationInWindow(at);
		float x = root.getWidth() / 2f;
		// The press is aimed at the slider's top plus two scaled design offsets. When ThemeConfig
		// holds 720x1280, both factors are 1, so the press lands 250 + 65 = 315 px below that top.
		touch(root, MotionEvent.ACTION_DOWN, x, at[1] + DimensionUtil.dpToPxY(250) + DimensionUtil.dpToPx(65));
		// The knob is held in real time. idle() then runs what the main looper has queued, so the
		// drawing below shows the pressed state.
		Thread.sleep(1200);
		shadowOf(Looper.getMainLooper()).idle();

		// NATIVE graphics mode makes this a real rendering of the whole RootView. The target
		// directory must already exist, or FileOutputStream throws.
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		FileOutputStream out = new FileOutputStream("target/lockscreen.png");
		screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screen written to target/lockscreen.png");

		// ... and slides it onto home.
		float home = at[1] + DimensionUtil.dpToPxY(40) + DimensionUtil.dpToPx(54);
		// The release point is 40 + 54 = 94 px below the slider's top at factor 1, which is 221 px
		// above the press. One MOVE jumps straight there, with no steps in between.
		touch(root, MotionEvent.ACTION_MOVE, x, home);
		touch(root, MotionEvent.ACTION_UP, x, home);
		// Running the main looper delivers the StatsReporter broadcast, so the receiver has
		// finished the host before isFinishing() is printed.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("host finished: " + host.isFinishing());

		root.onPause();
		root.onDestroy();
		server.stop();
	}

	/**
	 * Down time and event time are both now, with meta state 0. Each call is therefore a separate
	 * single-pointer event built from scratch.
	 */
	private static void touch(View root, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/**
	 * Searches depth first and checks the view before its children. It returns the first match in
	 * child order, or null when none exists; run() counts on RootView holding a SlideUnlockView.
	 */
	private static View find(View view, Class<?> type) {
		if (type.isInstance(view)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * A view that is invisible or gone hides its whole subtree. TextViews with empty text print
	 * nothing, but their children are still visited.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("shows: " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
