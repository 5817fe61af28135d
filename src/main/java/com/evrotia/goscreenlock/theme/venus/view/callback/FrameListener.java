package com.evrotia.goscreenlock.theme.venus.view.callback;

/**
 * A view driven by RootView's frame thread.
 */
public interface FrameListener {

	/**
	 * Called about every 30 ms with a frame index 0..10.
	 */
	void onTick(int frame);

	/**
	 * Frees what the view holds; it is not used afterwards.
	 */
	void release();
}
