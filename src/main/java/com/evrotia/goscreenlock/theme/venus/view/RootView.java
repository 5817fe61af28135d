/*
 * Hosts the theme's lock-screen content as a FrameLayout that the host drives through
 * lifecycle-style calls carrying state in Bundles. onStart builds the single ThemeLayout child and
 * pushes the initial weather, battery, call, SMS and background state to it. onMonitor and a
 * weather broadcast receiver forward later changes. While resumed, a background thread ticks every
 * FrameListener in views about every 30 ms. Call onActivity before onStart so ThemeLayout receives
 * the activity; most update methods do nothing until onStart has created themeLayout.
 */
package com.evrotia.goscreenlock.theme.venus.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.evrotia.goscreenlock.theme.venus.ThemeConfig;
import com.evrotia.goscreenlock.theme.venus.switcher.handler.FlashlightOpenService;
import com.evrotia.goscreenlock.theme.venus.util.DimensionUtil;
import com.evrotia.goscreenlock.theme.venus.view.callback.FrameListener;
import com.evrotia.goscreenlock.theme.venus.weather.model.WeatherInfo;
import com.evrotia.goscreenlock.theme.venus.weather.util.ForecastParser;
import com.evrotia.goscreenlock.theme.venus.weather.util.TempUnitHelper;
import com.evrotia.goscreenlock.theme.venus.weather.util.WeatherFetcher;
import com.evrotia.goscreenlock.theme.venus.weather.util.WeatherService;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * View代码入口
 */
public class RootView extends FrameLayout  {
	private DisplayMetrics metrics = null;
	private Context context = null;
	/**
	 * Placeholder sizes, overwritten in init with the real display metrics.
	 */
	private int screenWidth = 480;
	private int screenHeight = 800;

	private int callState = 0;
	private int smsCount = 0;
	private int batteryState = 0;
	private int batteryLevel = 0;
	private int lockBackground = 0;
	

	/**
	 * Set once in init: a width above 700 px is large, below 400 px is small, otherwise both stay
	 * false (for example 480 → neither).
	 */
	private boolean largeScreen = false;
	private boolean smallScreen = false;



	private ThemeLayout themeLayout = null;
	/**
	 * Children that receive onTick. onStart fills it, the update thread reads it, and onDestroy
	 * clears and nulls it.
	 */
	private LinkedList views = null;
	WeatherInfo weatherInfo = null;
	private Activity activity = null;
	int flag = 1;
	private Thread updateThread = null;
	private int frameIndex = 0;
	private BroadcastReceiver weatherReceiver;
	/**
	 * Static, so these are shared by every RootView in the process; each onStart overwrites them
	 * from the host Bundle.
	 */
	public static boolean isFullscreen = false;

	public static  boolean isDisplayDate = true;
	public static  boolean isQuake = true;
	public static  String dateFormat = "default";
	public static  int is24Hour = 0;
	/**
	 * Loaded from assets once per process; later instances reuse the same Typeface.
	 */
	public static Typeface typeface = null;


	public RootView(Context c) {
		super(c);
		init(c);
	}

	public RootView(Context c, AttributeSet attrs) {
		super(c, attrs);
		init(c);
	}

	private void init(Context c) {
		this.context = c;
		metrics = c.getResources().getDisplayMetrics();

		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		ThemeConfig.screenWidth = screenWidth;
		ThemeConfig.screenHeight = screenHeight;
		ThemeConfig.init(c);

		if (this.screenWidth > 700) {
			largeScreen = true;
		} else if (this.screenWidth < 400) {
			smallScreen = true;
		}
	
		views = new LinkedList();


		// Handles only the weatherdfilter action and copies a successful result into the shared
		// weatherInfo. A failed result is ignored, so the previous weather stays shown.
		weatherReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, final Intent intent) {
				String action = intent.getAction();
				if ("com.evrotia.goscreenlock.theme.venus.weatherdfilter".equals(action)) {
					boolean succeeded = intent.getExtras().getBoolean("issucced");
					String msg = intent.getExtras().getString("msg");
					String cityName = intent.getExtras().getString("cityname");
					int weatherType = intent.getExtras().getInt("type");
					// A missing temperature extra defaults to 10000, the same default onStart
					// uses.
					float currTemperature = intent.getExtras().getFloat("curr", 10000);
					float highTemperature = intent.getExtras().getFloat("high", 10000);
					float lowTemperature = intent.getExtras().getFloat("low", 10000);
					byte[] preview = intent.getExtras().getByteArray("preivew");

					if (succeeded) {
						weatherInfo.setAddress(cityName);
						weatherInfo.setCode(weatherType);
						weatherInfo.setTemp(currTemperature);
						weatherInfo.setTempHigh(highTemperature);
						weatherInfo.setTempLow(lowTemperature);
						
						// Raw data is replaced only when preview bytes arrive, so a broadcast
						// without them keeps the earlier data.
						if (preview != null) {
							weatherInfo.setRawData(preview);
						}
						pushWeather(weatherInfo);
					}

				}

			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.evrotia.goscreenlock.theme.venus.weatherdfilter");
		this.getContext().registerReceiver(weatherReceiver, filter);

		// 注册一个天气检测广播
		IntentFilter filter_weather = new IntentFilter();
		filter_weather.addAction("WEATHER_BROADCAST_FILTER");
		// The same receiver is registered a second time for another action; onDestroy's single
		// unregisterReceiver removes both registrations.
		this.context.registerReceiver(weatherReceiver, filter_weather);

		weatherInfo = new WeatherInfo();
		
		if (typeface == null) {
			typeface = Typeface.createFromAsset(getContext().getAssets(), "font/venus.ttf");
		}
		

	}

	public void onActivity(Activity activity) {
		this.activity  = activity;
	}
	
	public void onStart(Bundle data) {
		Log.i("TEST", "onStart");

        // With a null Bundle nothing is built, so themeLayout stays null and later updates are
        // no-ops.
        if (data != null) { 
        	isDisplayDate = data.getBoolean("isdisplaydate");
        	dateFormat = data.getString("dateformat");
        	isQuake = data.getBoolean("isquake");
        	is24Hour = data.getInt("istime24");

    					callState = data.getInt("call");
						smsCount = data.getInt("sms");
						batteryState = data.getInt("batterystate");
						batteryLevel = data.getInt("batterylevel");
						lockBackground = data.getInt("lockbg");
						isFullscreen = data.getBoolean("isfullscreen");
						// Subtracts the status bar height from the shared
						// ThemeConfig.screenHeight. For example, 800 with a 50 px bar becomes 750.
						// Only init resets the value, so each non-fullscreen onStart subtracts
						// again.
						if (!isFullscreen) {
							ThemeConfig.screenHeight = ThemeConfig.screenHeight - ThemeConfig.getStatusBarHeight(context);
						}
						
						DimensionUtil.init();
			

						weatherInfo.setServiceOpened(data.getBoolean("isweatherserviceopened", false));
						weatherInfo.setAddress(data.getString("cityname"));
						weatherInfo.setCode(data.getInt("weathertype", 1));
						weatherInfo.setTemp(data.getFloat("currtemperature", 10000));
						weatherInfo.setTempHigh(data.getFloat("hightemperature", 10000));
						weatherInfo.setTempLow(data.getFloat("lowtemperature", 10000));

						// 当天气数据一无所有时，就进行解析
						if (!weatherInfo.hasData()) {
							WeatherFetcher fetcher = new WeatherFetcher(getContext());
							ForecastParser parser = fetcher.fetch();
							if (null != parser) {
								// When getUnitType is not 1, cached data is shown only if its
								// location key matches the saved one, ignoring case. When it is 1,
								// cached data is shown whatever the location, but only if
								// getRefreshInterval is 0 or less. Otherwise nothing is pushed
								// here.
								boolean autoRefreshed = TempUnitHelper.getUnitType(getContext()) == 1;
								boolean timeRefreshed = TempUnitHelper.getRefreshInterval(getContext()) > 0;

								if (!autoRefreshed) {
									// 比较缓存位置与sp中保存的位置是否一样
									String lastLocationKey = TempUnitHelper.getSavedLocation(getContext()).getKey();
									if (lastLocationKey.equalsIgnoreCase(parser.getLocationKey())) {
										weatherInfo.setAddress(parser.getCityName());
										weatherInfo.setCode(parser.getCode());
										weatherInfo.setTemp(parser.getTemp());
										weatherInfo.setTempHigh(parser.getTempHigh());
										weatherInfo.setTempLow(parser.getTempLow());
										weatherInfo.setRawData(parser.getPreview());
										pushWeather(weatherInfo);
									}
								} else if (!timeRefreshed) { // 没有开启自动刷新
									// 不管位置有否变化都直接显示
									weatherInfo.setAddress(parser.getCityName());
									weatherInfo.setCode(parser.getCode());
									weatherInfo.setTemp(parser.getTemp());
									weatherInfo.setTempHigh(parser.getTempHigh());
									weatherInfo.setTempLow(parser.getTempLow());
									weatherInfo.setRawData(parser.getPreview());
									pushWeather(weatherInfo);
								}
							}
							
							// Both services are started only on this no-data branch, while
							// onDestroy stops them unconditionally.
							Intent intent = new Intent();
							intent.setClass(getContext(), FlashlightOpenService.class);
							getContext().startService(intent);
							
							Intent weatherService = new Intent();
							weatherService.setClass(getContext(), WeatherService.class);
							getContext().startService(weatherService);
						}

						// Receives a null activity if onActivity was not called first.
						themeLayout = new ThemeLayout(context, activity);
						// The child is fixed to ThemeConfig.screenWidth, fills the parent's height
						// and is anchored left.
						FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ThemeConfig.screenWidth,
								 LayoutParams.MATCH_PARENT, Gravity.LEFT);
						themeLayout.setLayoutParams(params);
						addView(themeLayout);
						views.add(themeLayout);
					

						// Needed because, on the first onStart, the earlier pushWeather calls ran
						// before themeLayout existed and did nothing.
						pushWeather(weatherInfo);
						
						if (themeLayout != null) {
							themeLayout.setClockVisible(isDisplayDate);
						}
						
						// These run after themeLayout exists, since each update method is a no-op
						// without it.
						updateBattery(batteryLevel);
						updateCall(callState);
						updateSMS(smsCount);
						updateBG(lockBackground);

		 }
	}

	public void onMonitor(Bundle data) {
		if (data != null) {
			// Dispatches on type; param carries the new value for the numeric kinds.
			String type = data.getString("type");
			int param = data.getInt("param");
			if (type.equals("call")) {
				callState = param;
				updateCall(param);
			} else if (type.equals("sms")) {
				smsCount = param;
				updateSMS(param);
			} else if (type.equals("batterystate")) {
				// The battery state is only stored; no view is updated.
				batteryState = param;
			} else if (type.equals("batterylevel")) {
				batteryLevel = param;
				updateBattery(param);
			} else if (type.equals("weather")) {
				// Unlike onStart, missing values fall back to Bundle's 0 defaults rather than 1 or
				// 10000.
				weatherInfo.setAddress(data.getString("cityname"));
				weatherInfo.setCode(data.getInt("weathertype"));
				weatherInfo.setTemp(data.getFloat("currtemperature"));
				weatherInfo.setTempHigh(data.getFloat("hightemperature"));
				weatherInfo.setTempLow(data.getFloat("lowtemperature"));

				pushWeather(weatherInfo);

			}
			else if (type.equals("themepreview")) {

				if (param != 0) {
					if (themeLayout != null) {

						// Records the shared flag through the theme ContentProvider before
						// notifying the layout.
						ContentValues cv = new ContentValues();
						cv.put("theme_shared_key", 1);
						this.getContext().getContentResolver()
								.insert(Uri.parse("content://com.evrotia.goscreenlock.theme.venus.ThemeProvider"), cv);
						themeLayout.onShared();
					}
				}

			}

		}
	}


	/**
	 * The state argument is ignored, because ThemeLayout re-reads through its static refresh
	 * method.
	 */
	public void updateSMS(int state) {
		if (themeLayout != null) {
			ThemeLayout.refreshSms();
		}
	}

	public void updateCall(int state) {
		if (themeLayout != null) {
			ThemeLayout.refreshCallState();
		}
	}

	private void updateBattery(int batteryLevel) {

		if (themeLayout != null) {
			themeLayout.updateBattery(batteryLevel);
		}
	}

	/**
	 * Stops the tick thread so no onTick calls run while paused.
	 */
	public void onPause() {
		Log.i("TEST", "onPause");
		stopUpdateThread();
	

		if (themeLayout != null) {
			themeLayout.onPause();
		}
	}

	public void onResume() {
		// Clears the shared paused flag before resuming the layout and restarting the tick thread.
		ThemeConfig.paused = false;
	
		if (themeLayout != null) {
			themeLayout.onResume();
		}

		Log.i("TEST", "onresume");
		
		startUpdateThread();
		this.invalidate();
		if (themeLayout != null) {
			ThemeLayout.refreshStatus();
		}
	}

	public void updateBG(int bg) {
		// A value of 0 clears this view's own background. Any other value leaves it and asks
		// themeLayout to clear its background instead.
		if (bg == 0) {
			setBackgroundDrawable(null);
		} else {
			if (themeLayout != null) {
				themeLayout.clearBackground();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
	
		// Returning false leaves touches unconsumed here, so they are left to the children and
		// parent.
		return false;
	}
	
	/**
	 * Call this at most once: it unregisters the receiver and nulls views and context, and a
	 * second unregisterReceiver would throw IllegalArgumentException.
	 */
	public void onDestroy() {
		
		Intent intent = new Intent();
		intent.setClass(getContext(), FlashlightOpenService.class);
		getContext().stopService(intent);
		getContext().unregisterReceiver(weatherReceiver);
		
		Intent weatherService = new Intent();
		weatherService.setClass(getContext(), WeatherService.class);
		getContext().stopService(weatherService);
		
		setBackgroundDrawable(null);
		if (themeLayout != null) {
			themeLayout.release();
			themeLayout = null;
		}
		views.clear();
		views = null;
		this.removeAllViews();
		metrics = null;
		context = null;
	}
	
	
	/**
	 * Does nothing while a live thread exists. frameIndex runs 1, 2, …, 10 and then 0, a cycle of
	 * 11 ticks. Each tick sleeps 30 ms plus the listener work.
	 */
	public void startUpdateThread() {

		if (updateThread != null && updateThread.isAlive()) {

			return;
		}
		updateThread = new Thread(new Runnable() {

			@Override
			public void run() {
				
				// sleep clears the interrupt flag when it throws, so the catch re-interrupts to
				// make this loop condition end the thread.
				while (!Thread.currentThread().isInterrupted()) {
					try {
						frameIndex++;

						if (frameIndex > 10) {
							frameIndex = 0;
						}

						if (views != null) {
							Iterator it = views.iterator();
							while (it.hasNext()) {
								// Every element must implement FrameListener, or this cast throws
								// ClassCastException.
								FrameListener fl = (FrameListener) it.next();
								if (fl != null) {
									fl.onTick(frameIndex);
								}
							}
						}

						// postInvalidate is used because this runs off the UI thread.
						postInvalidate();
						Thread.sleep(30);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						e.printStackTrace();
					}

				}

			}
		});
		updateThread.start();
	}

	public void stopUpdateThread() {

		// Clearing the reference makes the next startUpdateThread create a fresh thread; the old
		// one exits after its interrupted sleep.
		if (updateThread != null && updateThread.isAlive()) {
			updateThread.interrupt();
			updateThread = null;
		}
	}

	/**
	 * 广播，刷新天气
	 */
	public void reflushWeatherInfo(boolean forceRefresh) {

		// Asks any receiver of this action to refresh the weather, with the force flag in the
		// extras. Results come back through weatherReceiver.
		Intent intent = new Intent("com.evrotia.goscreenlock.theme.venus.weatherreflush");
		Bundle bundle = new Bundle();
		bundle.putBoolean("weather_isforce_reflush", forceRefresh);
		intent.putExtras(bundle);

		getContext().sendBroadcast(intent);

	}

	/**
	 * 向当前天气Panel设置信息
	 * 
	 * @param weatherInfo
	 */
	private void pushWeather(WeatherInfo weatherInfo) {

		// A no-op until onStart has created themeLayout.
		if (themeLayout != null) {
			themeLayout.updateWeather(weatherInfo);
		}

	}


}
