/*
 * Draws an unlock control: a 130dp knob centred horizontally inside a 150dp rotating ring, plus
 * three drag targets (phone, home, sms) held as DragIcon objects that share this view's Paint.
 * onTouchEvent starts a drag only from inside the knob, moves the knob and ring by each move's
 * delta and feeds the knob centre to every item. On release, the first item whose performAction
 * returns true handles it; otherwise the knob glides back to its origin. onTick advances the ring
 * rotation, the item fades and the glide, then requests a redraw, with the flags dragging,
 * releasing and snapping carrying state between touch events and ticks.
 */
package com.evrotia.goscreenlock.theme.venus.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;

import com.evrotia.goscreenlock.theme.venus.R;
import com.evrotia.goscreenlock.theme.venus.ThemeConfig;
import com.evrotia.goscreenlock.theme.venus.util.BitmapUtil;
import com.evrotia.goscreenlock.theme.venus.util.DimensionUtil;
import com.evrotia.goscreenlock.theme.venus.view.callback.FrameListener;

import java.util.ArrayList;
import java.util.Iterator;

public final class SlideUnlockView extends View implements FrameListener,
		Indicator {
	public enum ItemType {
		TYPE_HOME, TYPE_PHONE, TYPE_SMS
	}

	private Bitmap homeBitmap;
	private Bitmap phoneBitmap;
	private Bitmap smsBitmap;
	private Bitmap knobBitmap;

	private Rect knobRect = new Rect();
	private Rect highlightRect = null;

	private Bitmap highlightBitmap;
	private Bitmap ringBitmap;

	/**
	 * Last touch position, overwritten after every move so each move applies only the delta since
	 * the previous event.
	 */
	private int touchDownX;
	private int touchDownY;
	/**
	 * Knob top-left at rest, the target the release glide returns to.
	 */
	private int originX = 0;
	private int originY = 0;
	/**
	 * Glide step in pixels per tick, set on release; its sign points toward the origin.
	 */
	private float velocityX = 0.0f;
	private float velocityY = 0.0f;

	private int pendingOffset = 0;
	private int baseY = 0;
	/**
	 * Ring rotation in degrees, advanced by 5 on every tick.
	 */
	private int ringAngle = 0;
	/**
	 * dragging: a touch began inside the knob; releasing: the fade-out after a release no item
	 * handled; snapping: the knob is still gliding home.
	 */
	private boolean dragging = false;
	private boolean releasing = false;
	private boolean snapping = false;
	/**
	 * Time in ms when the current drag or release began, the base for the item fades.
	 */
	private long animStartTime = 0;
	private int animDuration = 500;

	private Paint paint = new Paint();
	/**
	 * DragIcon entries in phone, home, sms order, which sets the fade-in stagger in onTick;
	 * release sets it to null, hence the null checks.
	 */
	private ArrayList items = new ArrayList();
	private DragIcon homeItem;
	private DragIcon phoneItem;
	private DragIcon smsItem;
	private Rect ringRect = new Rect();

	private Rect homeRect = new Rect();
	private Rect phoneRect = new Rect();
	private Rect smsRect = new Rect();

	public SlideUnlockView(Context context, BitmapDrawable knobDrawable) {
		super(context);

		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);

		homeBitmap = BitmapUtil.loadBitmap(context, R.drawable.unlock_home);
		phoneBitmap = BitmapUtil.loadBitmap(context, R.drawable.unlock_phone);
		smsBitmap = BitmapUtil.loadBitmap(context, R.drawable.unlock_sms);

		knobBitmap = knobDrawable.getBitmap();

		highlightBitmap = BitmapUtil.loadBitmap(context, R.drawable.btn_light);
		ringBitmap = BitmapUtil.loadBitmap(context, R.drawable.btn_circle);

		// The knob is a 130dp square, centred horizontally, its top 250dp (vertical scale) below
		// baseY.
		knobRect.left = (ThemeConfig.screenWidth - DimensionUtil.dpToPx(130)) / 2;
		knobRect.right = knobRect.left + DimensionUtil.dpToPx(130);
		knobRect.top = baseY + DimensionUtil.dpToPxY(250);
		knobRect.bottom = knobRect.top + knobRect.width();

		originX = knobRect.left;
		originY = knobRect.top;

		highlightRect = new Rect(knobRect);

		// The ring is 20dp wider than the knob and starts 10dp higher, so it extends 10dp past
		// every knob edge and shares its centre.
		ringRect.left = (ThemeConfig.screenWidth - DimensionUtil.dpToPx(150)) / 2;
		ringRect.right = ringRect.left + DimensionUtil.dpToPx(150);
		ringRect.top = knobRect.top - DimensionUtil.dpToPx(10);
		ringRect.bottom = ringRect.top + ringRect.width();

		// Each target is a 108dp square; phone and sms sit on the knob's row at fixed left
		// offsets, and home sits higher, 40dp below baseY.
		phoneRect.left = DimensionUtil.dpToPx(55);
		phoneRect.right = phoneRect.left + DimensionUtil.dpToPx(108);
		phoneRect.top = baseY + DimensionUtil.dpToPxY(250);
		phoneRect.bottom = phoneRect.top + phoneRect.width();
		phoneItem = new DragIcon(context, ItemType.TYPE_PHONE, paint,
				phoneBitmap, phoneRect, this);
		items.add(phoneItem);

		homeRect.left = (ThemeConfig.screenWidth - DimensionUtil.dpToPx(108)) / 2;
		homeRect.right = homeRect.left + DimensionUtil.dpToPx(108);
		homeRect.top = baseY + DimensionUtil.dpToPxY(40);
		homeRect.bottom = homeRect.top + homeRect.width();
		homeItem = new DragIcon(context, ItemType.TYPE_HOME, paint, homeBitmap,
				homeRect, this);
		items.add(homeItem);

		smsRect.left = DimensionUtil.dpToPx(556);
		smsRect.right = smsRect.left + DimensionUtil.dpToPx(108);
		smsRect.top = baseY + DimensionUtil.dpToPxY(250);
		smsRect.bottom = smsRect.top + smsRect.width();
		smsItem = new DragIcon(context, ItemType.TYPE_SMS, paint, smsBitmap,
				smsRect, this);
		items.add(smsItem);
	}

	public void setKnobDrawable(BitmapDrawable knobDrawable) {
		knobBitmap = knobDrawable.getBitmap();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Items are drawn first, so the ring, knob and highlight paint over them.
		for (Iterator iterator = items.iterator(); iterator.hasNext();) {
			DragIcon item = (DragIcon) iterator.next();
			item.draw(canvas);
		}

		// save/restore limits the rotation to the ring; the pivot is the highlight centre, which
		// equals the knob centre because highlightRect is always copied from knobRect.
		canvas.save();
		canvas.rotate(ringAngle, highlightRect.centerX(),
				highlightRect.centerY());
		canvas.drawBitmap(ringBitmap, null, ringRect, paint);
		canvas.restore();

		canvas.drawBitmap(knobBitmap, null, knobRect, paint);
		canvas.drawBitmap(highlightBitmap, null, highlightRect, paint);
	}

	/**
	 * True from an accepted touch-down until the release state is cleared.
	 */
	public boolean isInteracting() {
		return releasing || dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;
		int x = (int) event.getX();
		int y = (int) event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The first item whose performAction returns true ends the gesture; the remaining
			// items are not asked.
			if (items != null) {
				DragIcon item;
				for (Iterator iterator = items.iterator(); iterator.hasNext();) {
					item = (DragIcon) iterator.next();
					handled = item.performAction();
					if (handled) {
						break;
					}
				}
			}

			// No item took the release: clear the flags, then start the fade-out and the glide
			// home from now.
			if (!handled) {
				resetFlags();
				animStartTime = System.currentTimeMillis();

				releasing = true;
				snapping = true;

				// The distance is spread over animDuration/30, about 16.7 ticks; e.g. a knob 200px
				// right of originX gives velocityX = -200/16.67 = -12px per tick.
				velocityX = (originX - knobRect.left)
						/ (animDuration / 30.0f);
				velocityY = (originY - knobRect.top)
						/ (animDuration / 30.0f);
			}

			break;
		// Returning false rejects the gesture, so no further events of it arrive; this happens
		// while a release is animating or when the touch starts outside the knob.
		case MotionEvent.ACTION_DOWN:
			if (!releasing) {
				if (!dragging && knobRect.contains(x, y)) {
					dragging = true;
					snapping = false;
					touchDownX = x;
					touchDownY = y;
					animStartTime = System.currentTimeMillis();
				} else {
					return false;
				}
			} else {
				return false;
			}

			break;
		case MotionEvent.ACTION_MOVE:
			// If this step would lift the ring top above 0, the whole vertical step is dropped
			// rather than clipped to the edge, while the horizontal step still applies.
			int xOffset = x - touchDownX;
			int yOffset = y - touchDownY;
			// the ring must not move above the top edge
			moveKnob(false, xOffset, ringRect.top + yOffset < 0 ? 0 : yOffset);

			// Each item gets the knob centre as it is after this move.
			if (items != null) {
				DragIcon item;
				for (Iterator iterator = items.iterator(); iterator.hasNext();) {
					item = (DragIcon) iterator.next();
					item.updateTouch(knobRect.centerX(), knobRect.centerY());
				}
			}

			touchDownX = x;
			touchDownY = y;
			break;
		}

		// Every event that reaches here, including UP and MOVE, is consumed.
		return true;
	}

	/**
	 * Leaves the velocities and animStartTime alone; callers set those themselves.
	 */
	private void resetFlags() {
		dragging = false;
		releasing = false;
		snapping = false;
	}

	/**
	 * Puts the knob, the ring and the items back to their initial layout.
	 */
	public void resetLayout() {
		// Recomputes the constructor's geometry; velocities and the ring angle keep their values.
		resetFlags();

		knobRect.left = (ThemeConfig.screenWidth - DimensionUtil.dpToPx(130)) / 2;
		knobRect.right = knobRect.left + DimensionUtil.dpToPx(130);
		knobRect.top = baseY + DimensionUtil.dpToPxY(250);
		knobRect.bottom = knobRect.top + knobRect.width();

		highlightRect.left = knobRect.left;
		highlightRect.right = knobRect.right;
		highlightRect.top = knobRect.top;
		highlightRect.bottom = knobRect.bottom;

		ringRect.left = (ThemeConfig.screenWidth - DimensionUtil.dpToPx(150)) / 2;
		ringRect.right = ringRect.left + DimensionUtil.dpToPx(150);
		ringRect.top = knobRect.top - DimensionUtil.dpToPx(10);
		ringRect.bottom = ringRect.top + ringRect.width();

		for (Iterator iterator = items.iterator(); iterator.hasNext();) {
			DragIcon item = (DragIcon) iterator.next();
			item.resetPosition();
		}
	}

	/**
	 * Shifts the knob and the ring by the given offsets; a positive float offset is rounded up, so
	 * even a sub-pixel step moves the knob, and a negative one is truncated when added to the int
	 * edges. With autoSnap, once the remaining distance on either axis is below one step,
	 * the knob jumps exactly to its origin and snapping stops, so it cannot overshoot.
	 */
	private void moveKnob(boolean autoSnap, float xOffset, float yOffset) {
		xOffset = xOffset > 0 ? (float) Math.ceil(xOffset) : xOffset;
		yOffset = yOffset > 0 ? (float) Math.ceil(yOffset) : yOffset;
		knobRect.left += xOffset;
		knobRect.right = knobRect.left + DimensionUtil.dpToPx(130);
		knobRect.top += yOffset;
		knobRect.bottom = knobRect.top + knobRect.width();

		ringRect.left += xOffset;
		ringRect.right = ringRect.left + DimensionUtil.dpToPx(150);
		ringRect.top = knobRect.top - DimensionUtil.dpToPx(10);
		ringRect.bottom = ringRect.top + ringRect.width();

		// Example: velocityX -12 with the knob 5px right of originX gives 5 < 12, so it snaps even
		// if the vertical distance is still larger.
		if (autoSnap
				&& (Math.abs(knobRect.left - originX) < Math.abs(velocityX) || Math
						.abs(knobRect.top - originY) < Math.abs(velocityY))) {
			knobRect.left = originX;
			knobRect.right = knobRect.left + DimensionUtil.dpToPx(130);
			knobRect.top = originY;
			knobRect.bottom = knobRect.top + knobRect.width();

			// The ring is recentred from the screen width, not from originX; both give the same
			// spot because the origin is the centred knob.
			ringRect.left = (ThemeConfig.screenWidth - DimensionUtil
					.dpToPx(150)) / 2;
			ringRect.right = ringRect.left + DimensionUtil.dpToPx(150);
			ringRect.top = knobRect.top - DimensionUtil.dpToPx(10);
			ringRect.bottom = ringRect.top + ringRect.width();

			snapping = false;
		}

		// The highlight is copied from the final knob position, including after a snap.
		highlightRect.left = knobRect.left;
		highlightRect.right = knobRect.right;
		highlightRect.top = knobRect.top;
		highlightRect.bottom = knobRect.bottom;
	}

	@Override
	public void show() {
		// show clears only dragging and hide only releasing; both reset every item.
		dragging = false;

		if (items != null) {
			DragIcon item;
			for (Iterator iterator = items.iterator(); iterator.hasNext();) {
				item = (DragIcon) iterator.next();
				item.reset();
			}
		}
	}

	@Override
	public void hide() {
		releasing = false;

		if (items != null) {
			DragIcon item;
			for (Iterator iterator = items.iterator(); iterator.hasNext();) {
				item = (DragIcon) iterator.next();
				item.reset();
			}
		}
	}

	@Override
	public void onTick(int frame) {
		try {
			ringAngle += 5;

			if (dragging) {
				if (items != null) {
					int count = items.size();
					for (int i = 0; i < count; i++) {
						DragIcon item = (DragIcon) items.get(i);
						// Staggered fade-in: item i starts 300ms after item i-1, so phone starts
						// at once, home after 300ms and sms after 600ms.
						item.fadeIn(animStartTime + i * 300);
					}
				}
			} else if (releasing) {
				if (items != null) {
					int count = items.size();
					for (int i = 0; i < count; i++) {
						DragIcon item = (DragIcon) items.get(i);
						// Every item fades out from the same release time.
						item.fadeOut(animStartTime);
					}
				}
			}

			// One glide step per tick until moveKnob's snap clears snapping.
			if (snapping) {
				moveKnob(true, velocityX, velocityY);
			}

			if (items != null) {
				DragIcon item;
				// The loop's update clause calls onTick on each item right after it is fetched.
				for (Iterator iterator = this.items.iterator(); iterator
						.hasNext(); item.onTick(frame)) {
					item = (DragIcon) iterator.next();
				}
			}

			// postInvalidate may be called from any thread; it queues the redraw on the UI thread.
			postInvalidate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void release() {
		// knobBitmap comes from the drawable handed to the constructor or setKnobDrawable, and it
		// is passed to BitmapUtil.recycle along with the bitmaps this view loaded.
		BitmapUtil.recycle(homeBitmap);
		BitmapUtil.recycle(phoneBitmap);
		BitmapUtil.recycle(smsBitmap);
		BitmapUtil.recycle(knobBitmap);
		BitmapUtil.recycle(highlightBitmap);
		BitmapUtil.recycle(ringBitmap);

		if (items != null) {
			for (Iterator iterator = items.iterator(); iterator.hasNext();) {
				DragIcon item = (DragIcon) iterator.next();
				item.release();
			}

			items.clear();
			items = null;
		}

		// Must be the last call: onDraw and onTouchEvent use these rects with no null checks.
		knobRect = null;
		ringRect = null;
		highlightRect = null;
		homeRect = null;
		phoneRect = null;
		smsRect = null;
	}
}
