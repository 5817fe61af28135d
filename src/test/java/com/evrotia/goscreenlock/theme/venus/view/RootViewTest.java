/*
 * Drives RootView through the base class's host and checks what it shows and does. This covers the
 * clock, date and battery ring, onMonitor updates, the slide-unlock knob, the two-page pager and
 * its dots, the theme picker and its stored choice, the brightness bar, the preview button,
 * tilt-driven bubbles, and cleanup on destroy. The theme is read back from pixels: the background
 * bitmap and the rendered knob centre are matched against per-theme colours. Tests that change the
 * default time zone rely on restoreZone to put it back.
 */
package com.evrotia.goscreenlock.theme.venus.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.evrotia.goscreenlock.theme.venus.ThemeConfig;
import com.evrotia.goscreenlock.theme.venus.util.DimensionUtil;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSensor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class RootViewTest extends HostTestBase {
	/**
	 * Per-theme colours, indexed like the picker's children: the background bitmap's pixel and the
	 * drawn knob's centre.
	 */
	private static final int[] BACKGROUNDS = { 0xFF0B3D91, 0xFF5B2A86, 0xFF0B6E4F, 0xFF7A1F3D };
	private static final int[] KNOBS = { 0xFF4F8BFF, 0xFFB070F0, 0xFF3FE0A0, 0xFFFF6090 };
	/**
	 * Captured once when the class loads, so restoreZone returns to the zone in use before any
	 * test changed it.
	 */
	private static final TimeZone ZONE = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(ZONE);
	}

	private static String now(int hourField) {
		Calendar calendar = Calendar.getInstance();
		int hour = calendar.get(hourField);
		// A 12-hour clock shows the noon and midnight hours as 12.
		hour = hourField == Calendar.HOUR && hour == 0 ? 12 : hour;
		// Hour and minute as four digits, so 9:05 becomes "0905", matching the four clock texts
		// joined together.
		return String.format(Locale.US, "%02d%02d", hour, calendar.get(Calendar.MINUTE));
	}

	/** The clock's four digits equal the time now, read just before or just after them. */
	private static void assertClockShowsNow(ClockView clock, int hourField) {
		String before = now(hourField);
		List<String> texts = texts(clock);
		// The clock's first four visible texts are its digits, joined for comparison.
		String shown = texts.get(0) + texts.get(1) + texts.get(2) + texts.get(3);
		assertTrue(shown, shown.equals(before) || shown.equals(now(hourField)));
	}

	/** Whether the battery ring passes the top (level over 25) or the bottom (over 75). */
	private static boolean ringAt(ClockView clock, int y) {
		return Color.alpha(render(clock).getPixel(360, y)) > 0;
	}

	private int backgroundTheme() {
		BitmapDrawable background = (BitmapDrawable) find(ThemeLayout.class).getBackground();
		// -1 means there is no bitmap background, as when the host supplies its own. -2 from
		// indexOf means a colour that matches no theme.
		return background == null ? -1 : indexOf(BACKGROUNDS, background.getBitmap().getPixel(10, 10));
	}

	/** The theme whose knob colour is nearest to the knob's centre as drawn. */
	private int knobTheme() {
		// Samples the knob centre at x 360 and dpToPxY(250) + 65 down the panel. The nearest match
		// by summed RGB difference means the drawn pixel need not equal a theme colour exactly.
		int pixel = render(find(SlideUnlockView.class)).getPixel(360, DimensionUtil.dpToPxY(250) + 65);
		int best = 0;
		for (int i = 1; i < KNOBS.length; i++) {
			if (distance(KNOBS[i], pixel) < distance(KNOBS[best], pixel)) {
				best = i;
			}
		}
		return best;
	}

	private static int distance(int a, int b) {
		return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
				+ Math.abs(Color.blue(a) - Color.blue(b));
	}

	private static int indexOf(int[] colours, int colour) {
		for (int i = 0; i < colours.length; i++) {
			if (colours[i] == colour) {
				return i;
			}
		}
		// -2 keeps "unknown colour" apart from backgroundTheme's -1 for "no bitmap".
		return -2;
	}

	private void pickTheme(int index) {
		((ViewGroup) find(ThemePicker.class).getChildAt(index)).performClick();
	}

	@Test
	public void startShowsClockRingDateAndTheStoredTheme() {
		storeTheme("theme_bg_key", 2);
		start(bundle());
		ClockView clock = find(ClockView.class);

		assertClockShowsNow(clock, Calendar.HOUR_OF_DAY);
		List<String> texts = texts(clock);
		// The six texts are four digits, the weekday in upper case, and a date line that starts
		// with the year and a comma.
		assertEquals(6, texts.size());
		assertEquals(new SimpleDateFormat("EEEE", Locale.US).format(new Date()).toUpperCase(Locale.US), texts.get(4));
		assertTrue(texts.get(5).startsWith(Calendar.getInstance().get(Calendar.YEAR) + ","));
		// Level 60 is over 25 but not over 75, so the ring reaches the top sample but not the
		// bottom one.
		assertTrue(ringAt(clock, 5));
		assertFalse(ringAt(clock, 505));
		assertEquals(2, backgroundTheme());
		assertEquals(2, knobTheme());
		assertTrue(texts(root).containsAll(Arrays.asList("Wi-Fi", "Bluetooth", "Sapphier", "Mazarine")));
	}

	@Test
	public void twelveHourClockShowsAmPm() {
		// A zone where it is now half past noon.
		TimeZone.setDefault(new SimpleTimeZone((int) Math.floorMod(45000000L - System.currentTimeMillis(), 86400000L), "noon"));
		Bundle data = bundle();
		data.putInt("istime24", 0);
		start(data);
		ClockView clock = find(ClockView.class);

		assertClockShowsNow(clock, Calendar.HOUR);
		// On a 12-hour clock the fifth text is AM or PM instead of the weekday.
		assertEquals(Calendar.getInstance().get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM", texts(clock).get(4));
	}

	@Test
	@Config(qualifiers = "zh-w360dp-h640dp-xhdpi")
	public void chineseLocaleNamesDayAndMonthInChinese() {
		start(bundle());
		List<String> texts = texts(find(ClockView.class));

		// Only the escaped prefix of the weekday and the escaped suffix of the month are checked,
		// since the rest depends on the date.
		assertTrue(texts.get(4).startsWith("\u661f\u671f"));
		assertTrue(texts.get(5).endsWith("\u6708"));
	}

	@Test
	public void hiddenDateHidesTheClockPanel() {
		Bundle data = bundle();
		data.putBoolean("isdisplaydate", false);
		start(data);

		// With isdisplaydate false nothing under the clock is visible, so no texts are collected.
		assertEquals(Collections.emptyList(), texts(find(ClockView.class)));
	}

	@Test
	public void clockFollowsTimeTick() {
		TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
		start(bundle());
		ClockView clock = find(ClockView.class);
		List<String> before = texts(clock);

		TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
		idle();
		// Changing the zone alone leaves the texts as they were; only the TIME_TICK broadcast
		// below refreshes them.
		assertEquals(before, texts(clock));

		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		idle();
		assertClockShowsNow(clock, Calendar.HOUR_OF_DAY);
	}

	@Test
	public void hostUpdatesMoveTheRingAndShowTheTryButton() {
		start(bundle());
		ClockView clock = find(ClockView.class);
		assertEquals(View.GONE, find(PreviewButton.class).getVisibility());

		Bundle battery = new Bundle();
		battery.putString("type", "batterylevel");
		battery.putInt("param", 90);
		root.onMonitor(battery);
		// Level 90 is over 75, so the ring now also reaches the bottom sample.
		assertTrue(ringAt(clock, 505));

		Bundle preview = new Bundle();
		preview.putString("type", "themepreview");
		preview.putInt("param", 1);
		root.onMonitor(preview);
		assertEquals(View.VISIBLE, find(PreviewButton.class).getVisibility());
		// A themepreview update with param 1 both shows the button and stores the shared flag in
		// the provider.
		assertEquals(1, storedTheme("theme_shared_key"));
	}

	private int sliderTop() {
		int[] at = new int[2];
		find(SlideUnlockView.class).getLocationInWindow(at);
		return at[1];
	}

	/** Presses the knob and slides it to (x, y) of the slide-unlock panel. */
	private void slideKnobTo(float x, float y) {
		int top = sliderTop();
		// The press starts at the knob centre and must be consumed; otherwise the MOVE and UP
		// would not be delivered to the slider.
		assertTrue(touch(root, MotionEvent.ACTION_DOWN, 360, top + DimensionUtil.dpToPxY(250) + 65));
		touch(root, MotionEvent.ACTION_MOVE, x, top + y);
		touch(root, MotionEvent.ACTION_UP, x, top + y);
		idle();
	}

	@Test
	public void slidingTheKnobOntoHomeUnlocks() {
		start(bundle());
		// Drops the knob straight above its start. This report carries no "what", which reports()
		// records as "null".
		slideKnobTo(360, DimensionUtil.dpToPxY(40) + 54);

		assertEquals(Arrays.asList("null"), reports());
	}

	@Test
	public void slidingTheKnobOntoSmsReportsSms() {
		start(bundle());
		// Drops the knob to the right at the knob's own height, dpToPx(556) + 54 across, which
		// reports "sms".
		slideKnobTo(DimensionUtil.dpToPx(556) + 54, DimensionUtil.dpToPxY(250) + 54);

		assertEquals(Arrays.asList("sms"), reports());
	}

	@Test
	public void knobReleasedElsewhereGlidesBack() throws Exception {
		start(bundle());
		SlideUnlockView slider = find(SlideUnlockView.class);
		float originY = DimensionUtil.dpToPxY(250) + 65;
		// 200 px below the knob's start is no target, so nothing is reported and the knob is left
		// to glide back.
		slideKnobTo(360, originY + 200);
		assertEquals(Collections.emptyList(), reports());

		run(1000);
		// After a second of animation the knob is back home, so a DOWN at its original centre is
		// consumed again.
		assertTrue(slider.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 360, originY, 0)));

		// Let go a few pixels left of its place: the knob still goes all the way back.
		slider.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 355, originY, 0));
		slider.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 355, originY, 0));
		run(1000);
		// This point is one pixel inside the right edge of a dpToPx(130) span centred on the
		// screen, so the DOWN hits only if the knob returned fully to the centre after being
		// released 5 px to the left.
		float rightEdge = (ThemeConfig.screenWidth + DimensionUtil.dpToPx(130)) / 2 - 1;
		assertTrue(slider.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, rightEdge, originY, 0)));
	}

	private View pager() {
		// Child 1 of ThemeLayout is the pager. Its left margin is the scroll offset: 0 on page 0
		// and -720, one screen width, on page 1.
		return ((ViewGroup) find(ThemeLayout.class)).getChildAt(1);
	}

	private int pagerMargin() {
		return ((FrameLayout.LayoutParams) pager().getLayoutParams()).leftMargin;
	}

	/** The colour of the left page dot: white on page 0, grey on page 1. */
	private int firstDot() {
		View dots = ((ViewGroup) find(ThemeLayout.class)).getChildAt(2);
		return ((BitmapDrawable) ((ViewGroup) dots).getChildAt(0).getBackground()).getBitmap().getPixel(4, 4);
	}

	private void swipe(float fromX, float toX) {
		// A horizontal drag at y 300. The pager follows the finger, so the margin equals the drag
		// distance until the snap runs.
		touch(root, MotionEvent.ACTION_DOWN, fromX, 300);
		touch(root, MotionEvent.ACTION_MOVE, toX, 300);
		touch(root, MotionEvent.ACTION_UP, toX, 300);
	}

	@Test
	public void swipingLeftSnapsToTheSecondPage() throws Exception {
		start(bundle());
		swipe(600, 300);
		// The first dot turns grey on release, before the snap animation finishes.
		assertEquals(0xFF777777, firstDot());

		waitFor(() -> pagerMargin() == -720);
		// A 100 px rightward swipe from page 1 is too short to turn back, so the pager settles at
		// -720 again.
		swipe(100, 200);
		waitFor(() -> pagerMargin() == -720);
	}

	@Test
	public void shortSwipeSnapsBack() throws Exception {
		start(bundle());
		swipe(600, 500);
		// Right after release the margin is the 100 px drag, and the snap back to 0 happens later.
		assertEquals(-100, pagerMargin());

		waitFor(() -> pagerMargin() == 0);
		assertEquals(0xFFFFFFFF, firstDot());
	}

	@Test
	public void pauseStopsTheFrameThreadAndResumeStartsIt() throws Exception {
		start(bundle());
		root.onPause();
		swipe(600, 300);
		run(300);
		// While paused nothing animates the pager, so the margin stays at the drag offset of -300
		// even after 300 ms.
		assertEquals(-300, pagerMargin());

		root.onResume();
		waitFor(() -> pagerMargin() == -720);
	}

	@Test
	public void pickingAThemeChangesBackgroundAndKnobAndIsRestored() {
		start(bundle());
		pickTheme(2);
		assertEquals(2, backgroundTheme());
		assertEquals(2, knobTheme());

		destroy();
		start(bundle());
		// After destroy and a fresh start, theme 2 must come back from storage.
		assertEquals(2, backgroundTheme());
		assertEquals(2, knobTheme());
	}

	@Test
	public void hostBackgroundClearsTheThemeBackground() {
		Bundle data = bundle();
		data.putInt("lockbg", 1);
		start(data);
		assertEquals(-1, backgroundTheme());

		pickTheme(3);
		// With lockbg set, the background stays the host's (-1) even after a pick, while the knob
		// still follows the picked theme.
		assertEquals(-1, backgroundTheme());
		assertEquals(3, knobTheme());
	}

	@Test
	public void draggingTheBrightnessBarSetsWindowAndSetting() throws Exception {
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
		start(bundle());
		SeekBar bar = find(SeekBar.class);
		// Touching the thumb and letting go leaves the brightness as it was.
		float thumb = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 100 / 255f;
		touch(bar, MotionEvent.ACTION_DOWN, thumb, bar.getHeight() / 2f);
		touch(bar, MotionEvent.ACTION_UP, thumb, bar.getHeight() / 2f);
		assertEquals(100, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));

		touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() * 0.75f, bar.getHeight() / 2f);
		int progress = bar.getProgress();
		// Three quarters of the width maps to about 0.75 × 255 ≈ 191 before padding shifts it, so
		// a wide range is accepted.
		assertTrue(String.valueOf(progress), progress > 160 && progress < 230);
		// While pressed, the window brightness is the progress scaled to 0–1, progress / 255.
		assertEquals(progress / 255f, host.getWindow().getAttributes().screenBrightness, 0.001f);

		touch(bar, MotionEvent.ACTION_UP, bar.getWidth() * 0.75f, bar.getHeight() / 2f);
		// The system setting holds the progress once the finger lifts.
		assertEquals(progress, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
	}

	@Test
	public void tryButtonPressesFirstThenReportsAndClearsTheSharedFlag() {
		storeTheme("theme_shared_key", 1);
		start(bundle());
		PreviewButton button = find(PreviewButton.class);
		assertEquals(View.VISIBLE, button.getVisibility());

		button.performClick();
		// The first click only changes the button's look, sampled at pixel (35, 6) of its
		// background, and reports nothing.
		assertEquals(0xFFC62828, ((BitmapDrawable) button.getBackground()).getBitmap().getPixel(35, 6));
		assertEquals(Collections.emptyList(), reports());

		button.performClick();
		assertEquals(Arrays.asList("themepreview"), reports());
		// The second click reports "themepreview" and resets the stored shared flag to 0.
		assertEquals(0, storedTheme("theme_shared_key"));
	}

	private SensorManager sensors() {
		return (SensorManager) host.getSystemService(Context.SENSOR_SERVICE);
	}

	/** Where each bubble's leftmost pixel lies when drawn alone. */
	private static int[] lefts(List<Bubble> bubbles) {
		// The bitmap is 1200 px wide, wider than the 720 px screen, so a bubble pushed right is
		// still found. The width is the result when nothing is drawn.
		int width = 1200;
		int[] lefts = new int[bubbles.size()];
		for (int i = 0; i < lefts.length; i++) {
			Bitmap bitmap = Bitmap.createBitmap(width, 1280, Bitmap.Config.ARGB_8888);
			bubbles.get(i).draw(new Canvas(bitmap), new Paint());
			int[] pixels = new int[width * 1280];
			bitmap.getPixels(pixels, 0, width, 0, 0, width, 1280);
			lefts[i] = width;
			for (int p = 0; p < pixels.length; p++) {
				if (pixels[p] != 0) {
					// In the row-major pixel array, p % width is the pixel's x.
					lefts[i] = Math.min(lefts[i], p % width);
				}
			}
		}
		return lefts;
	}

	/** Draws the view every 20 ms, as the frame thread's invalidations do. */
	private static void frames(View view, long millis) throws InterruptedException {
		Canvas canvas = new Canvas(Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888));
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end;) {
			view.draw(canvas);
			Thread.sleep(20);
		}
	}

	@Test
	public void tiltingTheDeviceSlidesTheBubbles() throws Exception {
		// The orientation sensor is added before start() so that RootView can find it and register
		// BubbleView as its listener.
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sensors()).addSensor(orientation);
		start(bundle());
		BubbleView view = find(BubbleView.class);
		// A copy, so that the same bubbles are measured before and after even if view.bubbles
		// changes.
		List<Bubble> bubbles = new ArrayList<>(view.bubbles);
		int[] before = lefts(bubbles);

		shadowOf(sensors()).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(orientation).setValues(new float[] { 0, 0, -30 }).build());
		frames(view, 1200);
		int[] after = lefts(bubbles);
		int moved = 0;
		for (int i = 0; i < before.length; i++) {
			moved += after[i] - before[i];
		}
		// The summed rightward shift must average more than 20 px per bubble.
		assertTrue("moved " + moved, moved > 20 * before.length);
	}

	@Test
	public void pauseFreezesTheBubblesAndStopsTheSensor() throws Exception {
		start(bundle());
		BubbleView view = find(BubbleView.class);
		// BubbleView itself is the registered sensor listener.
		assertTrue(shadowOf(sensors()).hasListener(view));

		root.onPause();
		assertFalse(shadowOf(sensors()).hasListener(view));
		List<Bubble> bubbles = new ArrayList<>(view.bubbles);
		int[] before = lefts(bubbles);
		frames(view, 400);
		// Drawing after the pause must leave every bubble where it was.
		assertArrayEquals(before, lefts(bubbles));

		root.onResume();
		assertTrue(shadowOf(sensors()).hasListener(view));
	}

	private List<String> themeReceivers() {
		List<String> names = new ArrayList<>();
		for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
			String name = wrapper.getBroadcastReceiver().getClass().getName();
			// Only receivers whose classes are in the view package are counted.
			if (name.startsWith("com.evrotia.goscreenlock.theme.venus.view.")) {
				names.add(name);
			}
		}
		return names;
	}

	@Test
	public void destroyStopsServicesUnregistersReceiversAndSavesTheTheme() {
		start(bundle());
		pickTheme(1);
		assertTrue(themeReceivers().size() >= 3);

		destroy();
		HashSet<String> stopped = new HashSet<>();
		// Drains the queue of stopped-service intents into a set of class names.
		for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null;) {
			stopped.add(intent.getComponent().getClassName());
		}
		assertEquals(new HashSet<>(Arrays.asList(
				"com.evrotia.goscreenlock.theme.venus.switcher.handler.FlashlightOpenService",
				"com.evrotia.goscreenlock.theme.venus.weather.util.WeatherService")), stopped);
		assertEquals(Collections.emptyList(), themeReceivers());
		// The theme picked earlier, 1, is written to the provider on destroy.
		assertEquals(1, storedTheme("theme_bg_key"));
		// RootView's content is gone after destroy.
		assertNull(find(ThemeLayout.class));
	}
}
