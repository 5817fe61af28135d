/*
 * A vertical, centered layout with a spinner and a message line. Its fade-out ends by calling the
 * LoadingCallback, if one is set.
 */
package com.sytadex.go.launcherex.theme.classic;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Spinner with a message line below it, over a dimmed screen.
 */
public final class LoadingView extends LinearLayout {
	private final TextView messageView;
	private LoadingCallback callback;

	public LoadingView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		// 0x99 alpha over black dims the screen at about 60%, since 153 of 255 is roughly 0.6.
		setBackgroundColor(0x99000000);
		// Children are the ProgressBar at index 0 and the message TextView at index 1.
		addView(new ProgressBar(context));
		messageView = new TextView(context);
		messageView.setTextColor(Color.WHITE);
		addView(messageView);
	}

	public void setCallback(LoadingCallback callback) {
		this.callback = callback;
	}

	public void setMessage(String message) {
		messageView.setText(message);
	}

	/**
	 * Fades the view out, then calls the callback's dismiss().
	 */
	public void startHide() {
		// The callback is read when the 300 ms fade ends, so one set during the fade is still
		// called. A fade that is canceled runs no end action, so dismiss() is not called.
		animate().alpha(0f).setDuration(300).withEndAction(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.dismiss();
				}
			}
		});
	}
}
