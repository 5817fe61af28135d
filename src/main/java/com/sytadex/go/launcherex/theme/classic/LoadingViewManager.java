/*
 * Keeps one process-wide manager that puts a full-screen loading view into a system-error-type
 * window above other windows, then takes it out again. show() builds the window parameters from
 * ScreenInfo and adds the view. hide() only asks the view to start hiding. dismiss() is the
 * LoadingCallback method handed to the view through setCallback, and it removes the window. The
 * static sLoading flag is raised by show() and cleared only by reset(), which also drops the
 * singleton so the next getInstance() builds a new one with the Context it is given.
 */
package com.sytadex.go.launcherex.theme.classic;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

/**
 * 主题预览选择主题时，显示的图标加载的菊花图标
 */
public final class LoadingViewManager implements LoadingCallback {
	/**
	 * getInstance() keeps the Context from its first call and ignores later ones until reset().
	 */
	private static LoadingViewManager sInstance = null;
	public static boolean sLoading = false;

	private Context context;

	private WindowManager windowManager;
	private WindowManager.LayoutParams layoutParams;

	// 屏幕宽高
	private int screenWidth = 480;
	private int screenHeight = 800;

	private LayoutInflater inflater = null;
	private boolean isShowing = false;

	// 图标加载的菊花的view
	private LoadingView loadingView = null;

	/**
	 * Set when the manager is built, not in show(), so dismiss() measures from construction.
	 */
	private long startTime = System.currentTimeMillis();

	Handler handler = new Handler();

	private LoadingViewManager(Context context) {
		this.context = context;
	}

	public static LoadingViewManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new LoadingViewManager(context);
		}

		return sInstance;
	}

	public static void reset() {
		sInstance = null;
		sLoading = false;
	}

	/**
	 * 显示加载图片的精灵视图
	 */
	public final void show() {
		// Repeated calls while shown do nothing; isShowing only turns false in dismiss().
		if (!isShowing) {
			sLoading = true;
			LogUtil.d("themeChange", "showLoadingView");
			isShowing = true;

			windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			inflater = LayoutInflater.from(context);
			ScreenInfo.init(context);
			// Swaps sides in landscape so screenWidth is the shorter one, e.g. 1280x720 gives
			// width 720 and height 1280.
			if (ScreenInfo.sWidthPixels > ScreenInfo.sHeightPixels) {
				screenWidth = ScreenInfo.sHeightPixels;
				screenHeight = ScreenInfo.sWidthPixels;
			} else {
				screenWidth = ScreenInfo.sWidthPixels;
				screenHeight = ScreenInfo.sHeightPixels;
			}
			loadingView = new LoadingView(context);

			layoutParams = new WindowManager.LayoutParams();
			layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
			layoutParams.format = PixelFormat.RGBA_8888;

			// fix on kitkat
			int currentHeight = ScreenInfo.getRealScreenHeight();
			// Uses whichever of the real and reported screen heights is larger.
			if (currentHeight < ScreenInfo.getScreenHeight()) {
				currentHeight = ScreenInfo.getScreenHeight();
			}
			if (VERSION.SDK_INT >= VERSION_CODES.KITKAT) {
				layoutParams.height = currentHeight;
				LogUtil.d("cover", "看看cover 4.4系统的高度是" + layoutParams.height);
				layoutParams.y = 0;
			} else {
				layoutParams.height = currentHeight - ScreenInfo.getNavigationBarHeight() - ScreenInfo.sStatusBarHeight;
				layoutParams.y = ScreenInfo.sStatusBarHeight;
			}
			// The shorter side matches the forced portrait orientation.
			layoutParams.width = screenWidth;
			layoutParams.gravity = Gravity.RIGHT | Gravity.TOP;

			layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			// 窗口标志组合值 0x490360
			layoutParams.flags = 4784992;

			//只支持竖屏, 跟当前的系统设置无关
			layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT; // 竖屏

			// 开启硬件加速
			if (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB) {
				layoutParams.flags |= LayoutParams.FLAG_HARDWARE_ACCELERATED;
			}

			// 系统UI可见性标志（包含低调模式）
			if (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB_MR1) {
				layoutParams.systemUiVisibility = 9;
			}

			// 重新计算高度
			if (VERSION.SDK_INT >= VERSION_CODES.KITKAT) {
				layoutParams.height = currentHeight;
			} else {
				layoutParams.height = currentHeight - ScreenInfo.getNavigationBarHeight();
			}
			layoutParams.y = 0;

			// 半透明状态栏和导航栏
			layoutParams.flags |= LayoutParams.FLAG_TRANSLUCENT_STATUS;
			layoutParams.flags |= LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;

			// Registers this manager as the view's LoadingCallback, which is how dismiss() is
			// reached.
			loadingView.setCallback(this);
			if (loadingView.getParent() == null) {
				if (loadingView != null) {
					// Both sizes end up as MATCH_PARENT, so the window is added filling its
					// parent.
					layoutParams.width = LayoutParams.MATCH_PARENT;
					layoutParams.height = LayoutParams.MATCH_PARENT;
					windowManager.addView(loadingView, layoutParams);
				}
			}
		}
	}

	/**
	 * 隐藏加载图片的精灵视图
	 */
	public final void hide() {
		// Only starts the view's hiding; the window stays attached and isShowing stays true until
		// dismiss() runs.
		if (isShowing && windowManager != null && loadingView != null
				&& loadingView.getParent() != null) {
			loadingView.startHide();
		}
	}

	/**
	 * 更新文字提示
	 */
	public final void setMessage(String msg) {
		// Ignored when no view exists, that is before the first show() or after dismiss().
		if (loadingView != null) {
			loadingView.setMessage(msg);
		}
	}

	@Override
	public final void dismiss() {
		// Whole seconds by integer division, e.g. 2500 ms logs 2.
		LogUtil.i("总时间为-->" + (System.currentTimeMillis() - startTime) / 1000L);
		if (windowManager != null && loadingView != null
				&& loadingView.getParent() != null) {
			// 去掉loading页面
			LogUtil.d("PreviewLoadingManager exit() loading页面");
			// Both references are cleared after removal, so a later show() creates a fresh view
			// and window manager.
			windowManager.removeView(loadingView);
			loadingView.clearAnimation();
			loadingView = null;
			windowManager = null;
		}
		// Cleared even when nothing was attached, so show() can run again.
		isShowing = false;
	}
}
