/*
 * Builds the lock-screen root view. It stacks a bubble background, a two-page horizontal pager and
 * a two-dot page indicator on top. The first page holds the clock, the unlock slider and the
 * preview button; the second holds weather, switches and the theme picker. A drag moves the pager
 * directly in onTouchEvent; when the finger lifts, a target page is chosen and later onTick frames
 * slide the pager there step by step, posting each layout change through a handler. onTick and
 * release are passed on to every child kept in items. The theme index picks both the background
 * and the unlock knob image; it is read from the theme content provider at construction and
 * written back in release.
 */
package com.evrotia.goscreenlock.theme.venus.view;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evrotia.goscreenlock.theme.venus.R;
import com.evrotia.goscreenlock.theme.venus.ThemeConfig;
import com.evrotia.goscreenlock.theme.venus.util.BitmapUtil;
import com.evrotia.goscreenlock.theme.venus.util.DimensionUtil;
import com.evrotia.goscreenlock.theme.venus.view.callback.FrameListener;
import com.evrotia.goscreenlock.theme.venus.weather.model.WeatherInfo;

import java.util.ArrayList;
import java.util.Iterator;

public final class ThemeLayout extends FrameLayout implements FrameListener {
    /**
     * Vertical offset of the slide-unlock panel, scaled on the Y axis.
     */
    public static final int UNLOCK_PANEL_TOP = DimensionUtil.dpToPxY(760);

    /**
     * Children that receive onTick and release, in the order they were added; both loops cast
     * every element to FrameListener, so only FrameListener views may be added.
     */
    private ArrayList items = null;
    /**
     * Theme index from 0 to 3; it selects the themeDrawables entry and the bg_ resource. It is
     * restored from the provider in the constructor and saved in release.
     */
    private int currentTheme = 0;
    private BitmapDrawable indicatorOnDrawable = null;
    private BitmapDrawable indicatorOffDrawable = null;
    /**
     * Four knob images indexed by theme, filled by loadThemeDrawables before any view that uses
     * them is built.
     */
    private BitmapDrawable[] themeDrawables = null;

    /**
     * Background drawables keyed by theme index, bounded by their bitmap byte size.
     */
    private LruCache bitmapCache = null;

    /**
     * Holds both pages side by side. Its leftMargin is the scroll position: 0 shows the first page
     * and minus screenWidth shows the second.
     */
    private FrameLayout pagerContainer = null;
    private FrameLayout contentLayer = null;
    private FrameLayout secondPageLayer = null;

    private ClockView clockView = null;
    private WeatherPanelView weatherView = null;
    private SlideUnlockView slideUnlockView = null;
    private PreviewButton previewButton = null;

    private FrameLayout indicatorLayout = null;
    private ImageView indicatorOnView = null;
    private ImageView indicatorOffView = null;

    private SwitchPanel switchPanel = null;
    private ThemePicker themePicker = null;
    private BubbleView backgroundView = null;

    /**
     * Last raw touch position; it is updated on each move so that every move applies only the
     * newest delta.
     */
    private int touchDownX = 0;
    private int touchDownY = 0;
    /**
     * True while onTick is sliding the pager toward its target page after the finger lifted.
     */
    private boolean touchActive = false;
    /**
     * -1 means no target; 0 moves toward the first page (margin increasing); 1 moves toward the
     * second page.
     */
    private int swipeDirection = -1;
    /**
     * Page the pager last settled on. It changes only when the onTick slide reaches an end, never
     * during a drag.
     */
    private int pageIndex = 0;
    /**
     * End clamping in onTick runs only while this is 1, its initial value, which nothing here
     * changes.
     */
    private int swipeMode = 1;
    /**
     * Pixels moved per frame while settling; with a 1080-pixel screen this is 54, so a full page
     * takes 20 frames.
     */
    private int swipeStep = ThemeConfig.screenWidth / 20;

    /**
     * Created without a Looper argument, so it handles messages on the thread that built this
     * layout; onTick posts pager layout changes through it.
     */
    private Handler uiHandler = null;
    /**
     * Set by clearBackground so that a later theme selection does not bring the background back.
     */
    private boolean released = false;

    public ThemeLayout(final Context context, final Activity activity) {
        super(context);

        items = new ArrayList();

        uiHandler = new Handler() {
            @Override
            public final void handleMessage(Message msg) {
                // Only message 0 is handled; it carries the pager's LayoutParams, and setting them
                // again makes the pager lay out with the margin that onTick already changed.
                if (msg.what != 0) {
                    return;
                }

                if (pagerContainer != null) {
                    pagerContainer.setLayoutParams((LayoutParams) msg.obj);
                }
            }
        };

        indicatorOnDrawable = new BitmapDrawable(getResources(),
                BitmapUtil.loadBitmap(context, R.drawable.indicator_on));
        indicatorOffDrawable = new BitmapDrawable(getResources(),
                BitmapUtil.loadBitmap(context, R.drawable.indicator_off));

        // Must be filled before the unlock view and the picker are built, since both take these
        // drawables.
        themeDrawables = new BitmapDrawable[4];
        loadThemeDrawables();

        backgroundView = new BubbleView(context);
        backgroundView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        // Added first so it lies beneath everything else, because FrameLayout draws its children
        // in the order they were added.
        addView(backgroundView);
        items.add(backgroundView);

        // ///////////////////////////////////////////////////////////////////
        // 页面层
        pagerContainer = new FrameLayout(context);

        // Twice the screen width so both pages fit; scrolling is done by moving its left margin,
        // not by scrolling the view.
        pagerContainer.setLayoutParams(new LayoutParams(ThemeConfig.screenWidth * 2,
                LayoutParams.MATCH_PARENT, Gravity.TOP));
        addView(pagerContainer);

        // ///////////////////////////////////////////////////////////////////
        // 第一屏 可解锁的第一屏面板
        contentLayer = new FrameLayout(context);

        contentLayer.setLayoutParams(new LayoutParams(ThemeConfig.screenWidth,
                LayoutParams.MATCH_PARENT, Gravity.TOP));

        pagerContainer.addView(contentLayer);

        // ///////////////////////////////////////////////////////////////////
        // 第一屏 时钟
        clockView = new ClockView(context);

        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                DimensionUtil.dpToPx(510), Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        layoutParams.topMargin = DimensionUtil.dpToPxY(125);
        clockView.setLayoutParams(layoutParams);
        contentLayer.addView(clockView);
        items.add(clockView);

        // ///////////////////////////////////////////////////////////////////
        // 第一屏 滑动解锁面板
        slideUnlockView = new SlideUnlockView(context, themeDrawables[currentTheme]);
        layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, Gravity.TOP);
        layoutParams.topMargin = UNLOCK_PANEL_TOP;
        slideUnlockView.setLayoutParams(layoutParams);
        contentLayer.addView(slideUnlockView);
        items.add(slideUnlockView);

        // ///////////////////////////////////////////////////////////////////
        // 第一屏 试用主题按钮
        previewButton = new PreviewButton(context);
        layoutParams = new LayoutParams(DimensionUtil.dpToPx(70),
                DimensionUtil.dpToPx(70), Gravity.TOP);
        layoutParams.topMargin = DimensionUtil.dpToPxY(32);
        layoutParams.leftMargin = DimensionUtil.dpToPx(40);
        previewButton.setLayoutParams(layoutParams);
        contentLayer.addView(previewButton);
        items.add(previewButton);

        // ///////////////////////////////////////////////////////////////////
        // 第二屏 天气和主题切换面板
        secondPageLayer = new FrameLayout(context);
        layoutParams = new LayoutParams(ThemeConfig.screenWidth,
                LayoutParams.MATCH_PARENT, Gravity.TOP);
        // Places the second page one screen width to the right inside the pager.
        layoutParams.leftMargin = ThemeConfig.screenWidth;
        secondPageLayer.setLayoutParams(layoutParams);
        pagerContainer.addView(secondPageLayer);

        // ///////////////////////////////////////////////////////////////////
        // 第二屏 天气信息面板
        weatherView = new WeatherPanelView(context);
        weatherView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                DimensionUtil.dpToPxY(640), Gravity.CENTER_HORIZONTAL | Gravity.TOP));
        secondPageLayer.addView(weatherView);
        items.add(weatherView);

        // ///////////////////////////////////////////////////////////////////
        // 第二屏 开关和亮度面板
        switchPanel = new SwitchPanel(context, activity);
        layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL
                | Gravity.TOP);
        layoutParams.topMargin = DimensionUtil.dpToPxY(695);
        switchPanel.setLayoutParams(layoutParams);
        switchPanel.setPadding(0, 0, 0, DimensionUtil.dpToPxY(40));
        secondPageLayer.addView(switchPanel);
        items.add(switchPanel);

        // ///////////////////////////////////////////////////////////////////
        // 第二屏 主题切换面板
        themePicker = new ThemePicker(context, themeDrawables, currentTheme,
                new ThemePicker.ThemeSelectListener() {
                    @Override
                    public final void onThemeSelected(int theme) {
                        currentTheme = theme;

                        if (!released) {
                            setBackgroundDrawable(loadBackground(currentTheme));
                        }

                        if (slideUnlockView != null) {
                            slideUnlockView.setKnobDrawable(themeDrawables[theme]);
                        }
                    }
                });
        layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL
                | Gravity.TOP);
        layoutParams.topMargin = DimensionUtil.dpToPxY(1018);
        themePicker.setLayoutParams(layoutParams);
        secondPageLayer.addView(themePicker);
        items.add(themePicker);

        // ///////////////////////////////////////////////////////////////////
        // 页面切换指示器层
        indicatorLayout = new FrameLayout(getContext());
        layoutParams = new LayoutParams(DimensionUtil.dpToPx(50),
                LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL
                | Gravity.TOP);
        layoutParams.topMargin = DimensionUtil.dpToPxY(78);
        indicatorLayout.setLayoutParams(layoutParams);
        // Added after the pager so the dots stay on top; the filled dot starts at the left,
        // meaning page 0.
        addView(indicatorLayout);

        // ///////////////////////////////////////////////////////////////////
        // 页面切换指示器(实)
        indicatorOnView = new ImageView(getContext());
        indicatorOnView.setLayoutParams(new LayoutParams(DimensionUtil.dpToPx(8),
                DimensionUtil.dpToPx(8), Gravity.TOP | Gravity.LEFT));
        indicatorOnView.setBackgroundDrawable(indicatorOnDrawable);
        indicatorLayout.addView(indicatorOnView);

        // ///////////////////////////////////////////////////////////////////
        // 页面切换指示器(虚)
        indicatorOffView = new ImageView(getContext());
        indicatorOffView.setLayoutParams(new LayoutParams(DimensionUtil.dpToPx(8),
                DimensionUtil.dpToPx(8), Gravity.TOP | Gravity.RIGHT));
        indicatorOffView.setBackgroundDrawable(indicatorOffDrawable);
        indicatorLayout.addView(indicatorOffView);

        // ///////////////////////////////////////////////////////////////////
        // 缓存池
        bitmapCache = new LruCache(4194304) {
            @Override
            protected final int sizeOf(Object key, Object value) {
                int itemSize;
                Bitmap bitmap = ((BitmapDrawable) value).getBitmap();
                if (bitmap == null) {
                    // Without a bitmap, falls back to LruCache's default size of one per entry.
                    itemSize = super.sizeOf(key, value);
                } else {
                    // Pixel bytes are row bytes times height; a 480 by 800 ARGB_8888 bitmap gives
                    // 1920 * 800 = 1536000 bytes, so two such backgrounds fit.
                    itemSize = bitmap.getRowBytes() * bitmap.getHeight();
                }
                return itemSize;
            }
        };

        // ///////////////////////////////////////////////////////////////////
        // 读取配置项值: 分享标记 和 背景皮肤编号
        Cursor cursor = getContext().getContentResolver().query(
                Uri.parse("content://com.evrotia.goscreenlock.theme.venus.ThemeProvider"),
                null, null, null, null);
        // With no cursor, theme 0 and the unshared state are kept.
        if (cursor != null) {
            cursor.moveToFirst();

            // A stored value of 1 replays the shared state on the preview button.
            if (cursor.getInt(cursor
                    .getColumnIndex("theme_shared_key")) == 1) {
                onShared();
            }

            // Replaces the 0 that was used while building the knob and the picker, so both are
            // refreshed just below.
            currentTheme = cursor.getInt(cursor
                    .getColumnIndex("theme_bg_key"));

            if (slideUnlockView != null) {
                slideUnlockView.setKnobDrawable(themeDrawables[currentTheme]);
            }

            if (themePicker != null) {
                themePicker.highlightSelected(currentTheme);
            }

            cursor.close();
        }

        // Done last so it uses the theme read from the provider.
        setBackgroundDrawable(loadBackground(currentTheme));
    }

    private BitmapDrawable loadBackground(int index) {
        // The int index is boxed as an Integer key. On a miss, the drawable for bg_(index+1) is
        // loaded and cached; for example, index 2 loads bg_3.
        if (bitmapCache == null || bitmapCache.get(index) == null) {
            BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(),
                    BitmapUtil.loadBitmap(getContext(), getResources().getIdentifier(
                            "bg_" + (index + 1), "drawable",
                            getContext().getPackageName())));
            bitmapCache.put(index, bitmapDrawable);
            return bitmapDrawable;
        }

        return (BitmapDrawable) bitmapCache.get(index);
    }

    private void loadThemeDrawables() {
        // Fills slots 0 to 3 with btn_1 to btn_4, finding each resource by name in this package.
        for (int index = 0; index < 4; index++) {
            BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(),
                    BitmapUtil.loadBitmap(getContext(), getResources().getIdentifier(
                            "btn_" + (index + 1), "drawable",
                            getContext().getPackageName())));
            themeDrawables[index] = bitmapDrawable;
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // While the unlock slider is being dragged, returning false leaves the gesture to it.
            // Otherwise a new gesture stops any settle animation still running.
            if (slideUnlockView == null || !slideUnlockView.isInteracting()) {
                touchActive = false;
                swipeDirection = -1;
                touchDownX = x;
                touchDownY = y;
            } else {
                return false;
            }

            break;

        case MotionEvent.ACTION_MOVE:
            // Delta since the previous event, not since the down event.
            int newX = x - touchDownX;
            if (pagerContainer != null) {
                LayoutParams layoutParams = (LayoutParams) pagerContainer
                        .getLayoutParams();
                // For example, a margin of -100 and a move 40 pixels to the left give -140. The
                // result is then clamped to the range from minus screenWidth to 0.
                layoutParams.leftMargin += newX;

                if (layoutParams.leftMargin >= 0) {
                    layoutParams.leftMargin = 0;
                } else if (layoutParams.leftMargin <= -ThemeConfig.screenWidth) {
                    layoutParams.leftMargin = -ThemeConfig.screenWidth;
                }

                pagerContainer.setLayoutParams(layoutParams);
            }

            touchDownX = x;
            touchDownY = y;

            break;

        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
            // Hands control to onTick, which moves the pager toward the page chosen below.
            touchActive = true;
            if (pagerContainer != null) {
                LayoutParams layoutParams = (LayoutParams) pagerContainer
                        .getLayoutParams();

                // From the second page, a drag of more than 20% of the width to the right goes
                // back. At a width of 1080, any margin of -864 or more returns to the first page.
                if (pageIndex == 1) {
                    if (layoutParams.leftMargin >= -0.8F
                            * ThemeConfig.screenWidth) {
                        swipeDirection = 0;
                        // The dots swap as soon as the finger lifts, before the slide finishes.
                        indicatorOnView
                                .setBackgroundDrawable(indicatorOnDrawable);
                        indicatorOffView
                                .setBackgroundDrawable(indicatorOffDrawable);
                    } else {
                        swipeDirection = 1;
                    }

                } else if (pageIndex == 0) {
                    // From the first page, a drag past 20% to the left moves on: at a width of
                    // 1080, a margin of -216 or less. Otherwise the pager snaps back.
                    if (layoutParams.leftMargin <= -0.2F
                            * ThemeConfig.screenWidth) {
                        swipeDirection = 1;
                        indicatorOnView
                                .setBackgroundDrawable(indicatorOffDrawable);
                        indicatorOffView
                                .setBackgroundDrawable(indicatorOnDrawable);
                    } else {
                        swipeDirection = 0;
                    }

                }
            }

            break;
        }

        // Every event after an accepted down is consumed, so the move and up events keep arriving.
        return true;
    }

    @Override
    public final void onTick(int tick) {
        // Children tick first; then the pager advances one step.
        if (items != null) {
            Iterator iterator = items.iterator();

            while (iterator.hasNext()) {
                FrameListener listener = (FrameListener) iterator.next();

                if (listener != null) {
                    listener.onTick(tick);
                }
            }
        }

        if (touchActive && pagerContainer != null) {
            LayoutParams layoutParams = (LayoutParams) pagerContainer
                    .getLayoutParams();

            // Each frame moves the margin by swipeStep. Once it passes 0 or minus screenWidth, it
            // is clamped there, pageIndex is set and the slide stops. Direction -1 leaves the
            // margin unchanged.
            switch (swipeDirection) {
            case 0:
                layoutParams.leftMargin = layoutParams.leftMargin + swipeStep;
                if (swipeMode == 1 && layoutParams.leftMargin > 0) {
                    layoutParams.leftMargin = 0;
                    pageIndex = 0;
                    touchActive = false;
                }

                break;

            case 1:
                layoutParams.leftMargin = layoutParams.leftMargin - swipeStep;
                if (swipeMode == 1
                        && layoutParams.leftMargin < -ThemeConfig.screenWidth) {
                    layoutParams.leftMargin = -ThemeConfig.screenWidth;
                    pageIndex = 1;
                    touchActive = false;
                }

                break;
            }

            if (uiHandler != null) {
                // The LayoutParams object was already changed in place; the message makes the
                // handler's thread apply it.
                Message.obtain(uiHandler, 0, layoutParams).sendToTarget();
            }
        }
    }

    @Override
    public final void release() {
        // Each item's release runs before the theme is saved and the views are removed.
        if (items != null) {
            Iterator iterator = items.iterator();

            while (iterator.hasNext()) {
                FrameListener listener = (FrameListener) iterator.next();
                listener.release();
            }
        }

        ContentValues values = new ContentValues();

        // Saved so the next construction restores this theme.
        values.put("theme_bg_key", currentTheme);
        getContext().getContentResolver().insert(
                Uri.parse("content://com.evrotia.goscreenlock.theme.venus.ThemeProvider"),
                values);

        removeAllViews();
    }

    public final void setClockVisible(boolean visible) {
        if (clockView != null) {
            clockView.setClockVisible(visible);
        }
    }

    public static void refreshSms() {
    }

    public final void updateBattery(int level) {
        if (clockView != null) {
            clockView.setProgress(level);
        }
    }

    public static void refreshCallState() {
    }

    public static void refreshStatus() {
    }

    public final void updateWeather(WeatherInfo weather) {
        if (weatherView != null) {
            weatherView.updateWeather(weather);
        }
    }

    public final void onShared() {
        if (previewButton != null) {
            previewButton.show();
        }
    }

    public final void onResume() {
        if (slideUnlockView != null) {
            slideUnlockView.resetLayout();
        }

        if (backgroundView != null) {
            backgroundView.resume();
        }
    }

    public final void onPause() {
        if (backgroundView != null) {
            backgroundView.pause();
        }
    }

    public final void clearBackground() {
        // Makes later theme selections skip the background; release does not set this flag.
        released = true;
        setBackgroundDrawable(null);
    }
}
