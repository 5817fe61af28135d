/*
 * Animates one shortcut icon on the lock screen. The icon pops in with a bouncing scale and can be
 * grabbed by a touch near its home spot. It then follows the finger, springs back with an
 * overshoot once the touch leaves the grab circle, and wobbles. A caller feeds touches to
 * updateTouch, calls fadeIn or fadeOut and onTick each frame, then calls draw. The static counters
 * and vibrated flag are shared by every instance, so only one icon can be held at a time, and the
 * show or hide callback fires once three icons have finished.
 */
package com.evrotia.goscreenlock.theme.venus.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Vibrator;
import android.view.animation.CycleInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import com.evrotia.goscreenlock.theme.venus.StatsReporter;
import com.evrotia.goscreenlock.theme.venus.util.BitmapUtil;
import com.evrotia.goscreenlock.theme.venus.util.DimensionUtil;
import com.evrotia.goscreenlock.theme.venus.view.callback.FrameListener;

/**
 * The shortcut icon, Home, Phone, SMS, etc.
 * 
 */
public class DragIcon implements FrameListener {

	/**
	 * Piecewise-linear scale curve with no jumps: it rises to 1.4 at input 0.5, dips to 1.2 at
	 * 0.65, climbs back to 1.4 at 0.8 and settles to 1.0 at 1.0. For example, input 0.25 gives 0.7
	 * and 0.9 gives 1.2.
	 */
	final class CustomInterpolator implements Interpolator {

		@Override
		public float getInterpolation(float input) {
			if (input < 0.5f) {
				return input * 2.8f;
			} else if (input < 0.65f) {
				return 1.2f + (0.65f - input) * 1.3333333f;
			} else if (input < 0.8f) {
				return 1.4f - (0.8f - input) * 1.3333333f;
			} else {
				return 1.0f + (1 - input) * 2;
			}
		}

	}

	private SlideUnlockView.ItemType type;
	private Context context;
	private Paint paint;
	private Bitmap bitmap;
	/**
	 * This is the caller's Rect, moved in place while dragging and returning, so the caller sees
	 * the icon's current position through it.
	 */
	private Rect bounds;

	// icon info.
	private float scale = 0;
	/**
	 * In degrees, and nonzero only during the wobble after a return.
	 */
	private float rotation = 0;

	/**
	 * Phase flags read by onTick: dragging follows the finger, returning springs back to the
	 * origin, and spinning wobbles after the return.
	 */
	private boolean dragging = false;
	private boolean returning = false;
	private boolean spinning = false;
	private boolean fadeInDone = false;
	private boolean fadeOutDone = false;

	// to perform animation loop.
	private long animStart = 0;

	// to get the back path.
	private int dragOffsetX = 0;
	/**
	 * Meaning depends on phase: at grab it is the icon centre minus the touch, and at release it
	 * is the icon's displacement from its origin.
	 */
	private int dragOffsetY = 0;

	// current touch
	private int touchX;
	private int touchY;

	/**
	 * Home position, captured from bounds at construction and restored by resetPosition and at the
	 * end of a return.
	 */
	private int originLeft;
	private int originTop;
	private int width;
	private int height;

	/**
	 * Static, so shared by every DragIcon; the constructor and reset zero them, so building or
	 * resetting any icon restarts the count for all of them.
	 */
	private static int shownCount = 0;
	private static int hiddenCount = 0;

	private CustomInterpolator bounceInterpolator = new CustomInterpolator();
	/**
	 * Tension 2 overshoots further than the default, and two cycles give two full sine swings in
	 * the wobble.
	 */
	private OvershootInterpolator overshootInterpolator = new OvershootInterpolator(2);
	private CycleInterpolator cycleInterpolator = new CycleInterpolator(2);

	// a touch closer than this to the icon's origin grabs it
	private int snapDistance = DimensionUtil.dpToPx(150);
	/**
	 * Static: set when some icon is grabbed and cleared at the end of its return or by reset, so
	 * no second icon can be grabbed while one is held or returning.
	 */
	private static boolean vibrated = false;

	private Indicator callback;

	/**
	 * DragIcon
	 * 
	 * @param context
	 *            Context
	 * @param type
	 *            Shortcut type
	 * @param paint
	 *            Paint
	 * @param bitmap
	 *            Bitmap
	 * @param bounds
	 *            Bounds
	 * @param callback
	 *            Notified when all icons have finished showing or hiding
	 */
	public DragIcon(Context context, SlideUnlockView.ItemType type, Paint paint, Bitmap bitmap, Rect bounds,
			Indicator callback) {
		this.context = context;
		this.type = type;
		this.paint = paint;
		this.bitmap = bitmap;
		this.bounds = bounds;
		this.callback = callback;
		originLeft = this.bounds.left;
		originTop = this.bounds.top;
		width = this.bounds.width();
		height = this.bounds.height();

		// Zeroing the shared counters here means all icons must be built before any fade finishes,
		// or earlier completions are lost from the count.
		shownCount = 0;
		hiddenCount = 0;
	}

	/**
	 * 
	 * @param canvas
	 *            Canvas
	 */
	public void draw(Canvas canvas) {
		// Scales, then rotates, about the bounds centre; save and restore keep these transforms
		// from reaching later drawing on the same canvas. With scale 0 the bitmap takes up no
		// area.
		canvas.save();
		canvas.scale(scale, scale, this.bounds.centerX(), this.bounds.centerY());
		canvas.rotate(rotation, this.bounds.centerX(), this.bounds.centerY());
		canvas.drawBitmap(this.bitmap, null, this.bounds, paint);
		canvas.restore();
	}

	/**
	 * Clears the shared counters and the grab lock but leaves returning, spinning, scale and
	 * bounds as they are.
	 */
	public void reset() {
		shownCount = 0;
		hiddenCount = 0;

		fadeInDone = false;
		fadeOutDone = false;
		vibrated = false;
		dragging = false;
	}

	public void resetPosition() {
		reset();

		// Scale 0 hides the icon until the next fadeIn.
		this.scale = 0.0f;
		this.rotation = 0;
		this.bounds.left = originLeft;
		this.bounds.right = this.bounds.left + width;
		this.bounds.top = originTop;
		this.bounds.bottom = this.bounds.top + height;
	}

	/**
	 * Returns true only while the icon is held; the type then picks the stats label, which is null
	 * for home. Other types report nothing.
	 */
	public boolean performAction() {
		if (dragging) {
			switch (type) {
				case TYPE_HOME:
					StatsReporter.report(context, null);
					break;
				case TYPE_PHONE:
					StatsReporter.report(context, "phone");
					break;
				case TYPE_SMS:
					StatsReporter.report(context, "sms");
					break;
			}

		}
		return dragging;
	}

	public void updateTouch(int touchX, int touchY) {
		this.touchX = touchX;
		this.touchY = touchY;

		// Measured from the origin centre, not the icon's current place, so the grab circle stays
		// fixed while the icon moves. For example, origin centre (140, 300) and touch (200, 380)
		// give 100 px.
		double centerDistance = Math.sqrt(Math.pow(originLeft + width / 2 - touchX, 2)
				+ Math.pow(originTop + height / 2 - touchY, 2));
		// Leaving the circle while held drops the icon, which records its current offset from the
		// origin for the return animation.
		if (centerDistance >= snapDistance) {
			if (this.dragging) {
				this.dragging = false;
				this.returning = true;
				animStart = System.currentTimeMillis();

				this.dragOffsetX = this.bounds.left - originLeft;
				this.dragOffsetY = this.bounds.top - originTop;
			}
		} else {

			// Checked twice on the shared flag, the second time under the class lock, so only one
			// icon wins the grab even if a touch reaches several icons.
			if (!vibrated) {
				synchronized (DragIcon.class) {
					if (!vibrated) {
						vibrated = true;
						this.dragging = true;
						animStart = System.currentTimeMillis();

						// onTick uses this offset to slide the icon so that its centre lands on
						// the touch within 50 ms.
						this.dragOffsetX = bounds.centerX() - touchX;
						this.dragOffsetY = bounds.centerY() - touchY;

						Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
						// Pattern {0, 50} with repeat -1 gives a single 50 ms pulse with no delay.
						vibrator.vibrate(new long[] { 0, 50 }, -1);
					}
				}

			}
		}
	}

	public void fadeIn(long fadeInStart) {
		if (!fadeInDone) {
			// A 300 ms animation; p outside 0..1 means not started or already done. A future start
			// leaves scale unchanged, and past the end the icon is counted once, guarded by
			// fadeInDone.
			float p = (System.currentTimeMillis() - fadeInStart) / 300.0f;
			if (p < 0.0f || p > 1.0f) {
				if (p > 1.0f) {
					synchronized (DragIcon.class) {
						shownCount++;
						fadeInDone = true;
						// all together
						if (shownCount >= 3 && this.callback != null) {
							// Fires for the third finishing icon and for any after it, since the
							// counter is not capped.
							this.callback.show();
						}
					}
				}
			} else {
				// For example, 150 ms in gives p 0.5 and scale 1.4.
				this.scale = bounceInterpolator.getInterpolation(p);
			}
		}
	}

	public void fadeOut(long fadeOutStart) {
		if (!fadeOutDone) {
			// Unlike fadeIn, p outside 0..1 forces scale 0 even before the start time. The shrink
			// is linear, so 150 ms in gives scale 0.5.
			float p = (System.currentTimeMillis() - fadeOutStart) / 300.0f;
			if (p < 0.0f || p > 1.0f) {
				if (p > 1.0f) {
					synchronized (DragIcon.class) {
						hiddenCount++;
						fadeOutDone = true;
						// all together
						if (hiddenCount >= 3 && this.callback != null) {
							// Hide fires from the third finished fade-out on.
							this.callback.hide();
						}
					}
				}

				this.scale = 0.0f;
			} else {
				this.scale = 1 - p;
			}
		}
	}

	@Override
	public void onTick(int frame) {
		if (dragging) {
			int dragToX = touchX;
			int dragToY = touchY;
			// For the first 50 ms the icon moves from its origin by p times the grab offset. For
			// example, origin left 100, width 80 and touch x 200 give offset -60, left 130 at p
			// 0.5 and left 160 at p 1, which puts the centre at 200.
			float p = (System.currentTimeMillis() - animStart) / 50.0f;
			if (p < 0.0f || p > 1.0f) {
				// After the slide, the icon is centred on the latest touch each frame.
				this.bounds.left = dragToX - this.bounds.width() / 2;
				this.bounds.right = this.bounds.left + width;

				this.bounds.top = dragToY - this.bounds.height() / 2;
				this.bounds.bottom = this.bounds.top + height;
			} else {
				this.bounds.left = (int) (originLeft - p * this.dragOffsetX);
				this.bounds.right = this.bounds.left + width;

				this.bounds.top = (int) (originTop - p * this.dragOffsetY);
				this.bounds.bottom = this.bounds.top + height;
			}
		}
		if (returning) {
			// A 300 ms spring back. The overshoot curve exceeds 1 midway, so (1 - q) goes negative
			// and the icon briefly passes beyond its origin before settling.
			float p = (System.currentTimeMillis() - animStart) / 300.0f;
			if (p < 0.0f || p > 1.0f) {
				this.bounds.left = originLeft;
				this.bounds.right = this.bounds.left + width;

				this.bounds.top = originTop;
				this.bounds.bottom = this.bounds.top + height;

				// Snapping exactly to the origin removes drift from the int casts. Clearing
				// vibrated lets any icon be grabbed again, and the spin starts now with a fresh
				// animStart.
				vibrated = false;
				returning = false;
				spinning = true;
				animStart = System.currentTimeMillis();
			} else {
				float q = overshootInterpolator.getInterpolation(p);
				this.bounds.left = (int) (originLeft + (1.0f - q) * this.dragOffsetX);
				this.bounds.right = this.bounds.left + width;

				this.bounds.top = (int) (originTop + (1.0f - q) * this.dragOffsetY);
				this.bounds.bottom = this.bounds.top + height;
			}
		}
		if (spinning) {
			// A 600 ms wobble: CycleInterpolator(2) yields sin(4πp), so rotation swings out to ±50
			// degrees twice and ends at 0.
			float p = (System.currentTimeMillis() - animStart) / 600.0f;
			if (p < 0.0f || p > 1.0f) {
				rotation = 0.0f;
				spinning = false;
			} else {
				rotation = 50 * cycleInterpolator.getInterpolation(p);
			}
		}
	}

	@Override
	public void release() {
		// Recycles the bitmap and drops the references; the icon must not be drawn or ticked
		// afterward, because bounds and bitmap are then null.
		BitmapUtil.recycle(this.bitmap);
		this.bitmap = null;

		context = null;
		type = null;
		paint = null;
		bounds = null;

		bounceInterpolator = null;
		overshootInterpolator = null;
		cycleInterpolator = null;

		callback = null;
	}

}
