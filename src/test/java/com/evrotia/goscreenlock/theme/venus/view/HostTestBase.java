/*
 * Base for the view tests. Each test gets a host activity on an xhdpi 360x640 dp screen (720x1280
 * px), with the screen brightness setting preset to 128. RootView is then built through start(),
 * which makes the host's lifecycle calls in order. Helpers find views, collect texts, dispatch
 * touches, render to bitmaps, read and write the theme provider row, turn started-service intents
 * into real services and collect report broadcasts. run and waitFor alternate real sleeps with
 * idling the main looper, so both background threads and posted work advance.
 */
package com.evrotia.goscreenlock.theme.venus.view;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Plays the lock-screen host: a full-screen 720x1280 activity that starts RootView as the host
 * does, and tears it down after each test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class HostTestBase {
	static final Uri THEME_URI = Uri.parse("content://com.evrotia.goscreenlock.theme.venus.ThemeProvider");

	Application app;
	Activity host;
	RootView root;
	/**
	 * Set by destroy, so that tearDown does not call onPause and onDestroy again after a test that
	 * destroyed RootView itself.
	 */
	private boolean destroyed;

	@Before
	public void createHost() {
		app = RuntimeEnvironment.getApplication();
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
		// The theme is set before setup() creates the window, so the host window is created full
		// screen.
		controller.get().setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		host = controller.setup().get();
	}

	@After
	public void tearDown() {
		if (root != null && !destroyed) {
			destroy();
		}
	}

	static Bundle bundle() {
		Bundle data = new Bundle();
		data.putBoolean("isdisplaydate", true);
		data.putInt("istime24", 1);
		data.putInt("batterylevel", 60);
		data.putBoolean("isfullscreen", true);
		return data;
	}

	RootView start(Bundle data) {
		root = new RootView(host);
		// The order follows the host: attach to the window, hand over the activity, call onStart
		// with the bundle, then onResume. The final idle runs whatever these calls posted.
		host.setContentView(root);
		root.onActivity(host);
		root.onStart(data);
		root.onResume();
		destroyed = false;
		idle();
		return root;
	}

	void destroy() {
		root.onPause();
		root.onDestroy();
		destroyed = true;
	}

	/** Creates the services the theme started, as the device would. */
	List<ServiceController<? extends Service>> createStartedServices() throws Exception {
		List<ServiceController<? extends Service>> services = new ArrayList<>();
		// Drains the queue of started-service intents. Each intent names a Service class, which is
		// created and given one start command with flags 0 and startId 1.
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null;) {
			Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
			services.add(Robolectric.buildService(type, started).create().startCommand(0, 1));
		}
		return services;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the frame thread, other threads and the main looper run for a while of real time. */
	static void run(long millis) throws InterruptedException {
		// Sleeping gives real threads time to work, and idling the main looper runs the messages
		// they posted. This repeats until the wall-clock deadline passes.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end;) {
			Thread.sleep(20);
			idle();
		}
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls at most 250 × 20 ms, about 5 s. It then evaluates the condition once more as an
		// assertion, so a timeout fails the test.
		for (int i = 0; i < 250 && !condition.call(); i++) {
			Thread.sleep(20);
			idle();
		}
		assertTrue(condition.call());
	}

	<T extends View> T find(Class<T> type) {
		return find(root, type);
	}

	/**
	 * Searches depth-first, checking the view itself before its children. It returns the first
	 * match in child order, or null if none matches.
	 */
	static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The non-empty texts of the visible text views under view, in layout order. */
	static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		// A view that isn't VISIBLE hides its whole subtree, so a GONE or INVISIBLE parent
		// contributes no texts.
		if (view.getVisibility() == View.VISIBLE) {
			if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
				texts.add(((TextView) view).getText().toString());
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
				}
			}
		}
		return texts;
	}

	static boolean touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are the same instant. The return value says whether the view
		// tree consumed the event.
		return view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	static Bitmap render(View view) {
		// The view must already be laid out, because createBitmap rejects a zero width or height.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	void storeTheme(String key, int value) {
		ContentValues values = new ContentValues();
		values.put(key, value);
		app.getContentResolver().insert(THEME_URI, values);
	}

	int storedTheme(String key) {
		// The provider exposes one row, and only its first row is read.
		Cursor cursor = app.getContentResolver().query(THEME_URI, null, null, null, null);
		cursor.moveToFirst();
		int value = cursor.getInt(cursor.getColumnIndex(key));
		cursor.close();
		return value;
	}

	/** The broadcasts the theme sent the host through StatsReporter, by their "what". */
	List<String> reports() {
		List<String> reports = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if ("com.evrotia.goscreenlock.theme.venus.report".equals(intent.getAction())) {
				// String.valueOf turns a missing "what" extra into "null". The home-unlock test
				// expects exactly that text.
				reports.add(String.valueOf(intent.getStringExtra("what")));
			}
		}
		return reports;
	}
}
