/*
 * An image button that stays hidden until show makes it visible and starts an endless one-second
 * spin around its centre. The first click only swaps in the pressed bitmap and marks the button as
 * applied. Each later click reports a "themepreview" event and inserts a value into the theme's
 * content provider. release clears the background and recycles both bitmaps.
 */
package com.evrotia.goscreenlock.theme.venus.view;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.evrotia.goscreenlock.theme.venus.R;
import com.evrotia.goscreenlock.theme.venus.StatsReporter;
import com.evrotia.goscreenlock.theme.venus.util.BitmapUtil;
import com.evrotia.goscreenlock.theme.venus.view.callback.FrameListener;

/**
 * 
 * 新版主题的试用的按钮
 */
public final class PreviewButton extends ImageView implements OnClickListener,
		FrameListener {

	/**
	 * 常态下的Drawable
	 */
	private BitmapDrawable normalDrawable;

	/**
	 * 按下状态下的Drawable
	 */
	private BitmapDrawable pressedDrawable;

	/**
	 * 是否已点击过
	 */
	private boolean applied = false;

	/**
	 * 动画实例
	 */
	private RotateAnimation anim;

	/**
	 * 构函数
	 * 
	 * @param context
	 */
	public PreviewButton(Context context) {

		super(context);

		this.setVisibility(View.GONE);

		this.normalDrawable = new BitmapDrawable(this.getResources(),
				BitmapUtil.loadBitmap(context, R.drawable.gui));
		this.pressedDrawable = new BitmapDrawable(this.getResources(),
				BitmapUtil.loadBitmap(context, R.drawable.gui_click));

		this.setBackgroundDrawable(normalDrawable);

		this.setOnClickListener(this);

		// The pivot at 0.5 of the view's own size is its centre. With infinite repeats and a
		// linear interpolator, the button turns at a constant speed for as long as the animation
		// runs.
		anim = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		anim.setFillAfter(true);
		anim.setRepeatCount(Animation.INFINITE);
		LinearInterpolator lin = new LinearInterpolator();
		anim.setInterpolator(lin);
		anim.setDuration(1000);

	}

	@Override
	public final void onClick(View v) {

		// Clicks work in two steps: the first only sets applied and the pressed look, and every
		// click after that goes to the provider.
		if (applied) {
			StatsReporter.report(getContext(), "themepreview");
			// 通知主题Provider
			ContentValues values = new ContentValues();
			values.put("theme_shared_key", 0);
			this.getContext().getContentResolver().insert(
					Uri.parse("content://com.evrotia.goscreenlock.theme.venus.ThemeProvider"), values);
		} else {
			// 变换背景
			this.setBackgroundDrawable(pressedDrawable);
			this.applied = true;

		}

	}

	@Override
	public final void onTick(int frame) {
	}

	@Override
	public final void release() {
		// The background is detached before the bitmaps are recycled, so the view no longer holds
		// a drawable whose bitmap is freed.
		this.setBackgroundDrawable(null);
		BitmapUtil.recycle(normalDrawable);
		BitmapUtil.recycle(pressedDrawable);
		anim = null;
	}

	public final void show() {
		// The visibility check means repeated show calls do not restart the running animation.
		if (this.getVisibility() != View.VISIBLE) {
			this.setVisibility(View.VISIBLE);
			startAnimation(anim);
		}
	}

}
