/*
 * Loads resource bitmaps and recycles bitmaps, ignoring null input.
 */
package com.evrotia.goscreenlock.theme.venus.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

public final class BitmapUtil {

	public static Bitmap loadBitmap(Context context, int resId) {
		// BitmapFactory returns null when the resource cannot be decoded, and that null is passed
		// straight back.
		return BitmapFactory.decodeResource(context.getResources(), resId);
	}

	/**
	 * Safe on null and on bitmaps already recycled.
	 */
	public static void recycle(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	/**
	 * A null drawable is ignored. Otherwise its bitmap goes through the same null and recycled
	 * checks.
	 */
	public static void recycle(BitmapDrawable drawable) {
		if (drawable != null) {
			recycle(drawable.getBitmap());
		}
	}
}
