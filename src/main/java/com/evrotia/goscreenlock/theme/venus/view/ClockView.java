/*
 * Builds a lock-screen clock: a centred panel holding a row of four digit views and an AM/PM
 * label, a weekday line and a year,month line below them, and a progress arc drawn over all the
 * children. The constructor builds every child, fills it once through updateTime, and registers a
 * TIME_TICK receiver. On each tick, while the clock is visible, the receiver posts an empty
 * message to a Handler whose handleMessage calls updateTime again. setProgress turns a percentage
 * into the arc's sweep and redraws it. release unregisters the receiver, drops queued messages and
 * detaches the children, so it is meant to be the last call on the view.
 */
package com.evrotia.goscreenlock.theme.venus.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrotia.goscreenlock.theme.venus.ThemeConfig;
import com.evrotia.goscreenlock.theme.venus.util.DimensionUtil;
import com.evrotia.goscreenlock.theme.venus.util.StyledTextView;
import com.evrotia.goscreenlock.theme.venus.view.callback.FrameListener;

import java.util.Calendar;
import java.util.Date;

/**
 * 
 * 时钟View
 *
 */
public final class ClockView extends RelativeLayout implements FrameListener {

	/**
	 * 根view id
	 */
	private int rootViewId = 1000;

	/**
	 * 小时个位view id
	 */
	private int hourOnesId = 102;

	/**
	 * 小时十位view id
	 */
	private int hourTensId = 101;

	/**
	 * 占位用view id
	 */
	private int spareId = 103;

	/**
	 * 分钟十位view id
	 */
	private int minuteTensId = 201;

	/**
	 * 分钟个位view id
	 */
	private int minuteOnesId = 202;

	/**
	 * am/pm view id
	 */
	private int amPmId = 203;

	/**
	 * 时间RelativeLayout id
	 */
	private int timeRowId = 299;

	/**
	 * 日期RelativeLayout id
	 */
	private int dateRowId = 399;

	/**
	 * 占位用view id
	 */
	private int spareId2 = 499;

	/**
	 * 日期text view id
	 */
	private int dateTextId = 301;

	/**
	 * 星期几text view id
	 */
	private int weekdayId = 302;

	/**
	 * 占位用view id
	 */
	private int spareId3 = 401;

	/**
	 * 占位用view id
	 */
	private int spareId4 = 402;

	/**
	 * 时钟主面板id
	 */
	private int clockPanelId = 601;

	/**
	 * 未使用的字符串
	 */
	private String unusedLabel = null;

	/**
	 * 时钟是否可见
	 */
	private boolean visible = true;

	/**
	 * context
	 */
	private Context context = null;

	/**
	 * 未使用的TextView
	 */
	private StyledTextView spareView = null;

	/**
	 * 时钟主面板RelativeLayout
	 */
	private RelativeLayout clockPanel = null;

	/**
	 * 未使用的RelativeLayout
	 */
	private RelativeLayout spareLayout = null;

	/**
	 * 时间RelativeLayout
	 */
	private RelativeLayout timeRow = null;

	/**
	 * 日期RelativeLayout
	 */
	private RelativeLayout dateRow = null;

	/**
	 * 日期TextView
	 */
	private StyledTextView dateView = null;

	/**
	 * 星期几TextView
	 */
	private StyledTextView weekdayView = null;

	/**
	 * 小时十位TextView
	 */
	private TextView hourTensView = null;

	/**
	 * 小时个位TextView
	 */
	private StyledTextView hourOnesView = null;

	/**
	 * 分钟十位TextView
	 */
	private StyledTextView minuteTensView = null;

	/**
	 * 分钟个位TextView
	 */
	private StyledTextView minuteOnesView = null;

	/**
	 * 未使用的TextView
	 */
	private StyledTextView spareView2 = null;

	/**
	 * AM/PM TextView
	 */
	private StyledTextView amPmView = null;

	/**
	 * 监听TIME_TICK 广播
	 */
	private BroadcastReceiver timeTickReceiver = null;

	/**
	 * 更新时间的Handler
	 */
	private Handler tickHandler = null;

	/**
	 * 扫过度数
	 */
	private float sweepAngle = 0;

	/**
	 * RectF实例
	 */
	private RectF arcBounds = null;

	/**
	 * Paint实例
	 */
	private Paint arcPaint = null;

	/**
	 * ClockView构造函数，需要传入Context
	 * 
	 * @param context
	 */
	public ClockView(final Context context) {

		super(context);

		this.context = context;

		this.setId(rootViewId);

		this.timeTickReceiver = new TimeTickReceiver();
		// The system sends TIME_TICK once a minute, and this receiver stays registered on the
		// context until release unregisters it, so release must run before the view is dropped.
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_TIME_TICK);
		this.context.registerReceiver(timeTickReceiver, intentFilter);

		// No Looper is passed, so messages run on the looper of the thread that built the view,
		// and the TextViews are updated there rather than in the receiver. Exceptions from
		// updateTime are printed and swallowed, so one failed refresh does not escape the message
		// loop.
		this.tickHandler = new Handler() {
			@Override
			public final void handleMessage(Message message) {
				try {
					updateTime();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		// 移除时钟主面板
		this.removeView(clockPanel);
		this.clockPanel = new RelativeLayout(this.context);

		// The panel is dpToPx(500) wide, the same size as the arc square built below, and is
		// centred in this view.
		LayoutParams mainLayoutParams = new LayoutParams(DimensionUtil.dpToPx(500),
				LayoutParams.WRAP_CONTENT);
		mainLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		mainLayoutParams.topMargin = DimensionUtil.dpToPxY(200);
		this.clockPanel.setLayoutParams(mainLayoutParams);
		this.clockPanel.setId(this.clockPanelId);
		this.addView(clockPanel);

		// 时间部分--------------------------------------------
		if (this.timeRow == null) {

			this.timeRow = new RelativeLayout(this.context);

			LayoutParams timeRowLp = new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			timeRowLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			this.timeRow.setLayoutParams(timeRowLp);
			this.timeRow.setId(this.timeRowId);
			this.clockPanel.addView(this.timeRow);

		}

		if (this.hourTensView == null) {

			this.hourTensView = new StyledTextView(this.context);

			LayoutParams hourTensLp = new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			this.hourTensView.setLayoutParams(hourTensLp);
			// Later siblings refer to this id through RIGHT_OF and ALIGN_TOP rules, so it must be
			// set to the same value those rules use.
			this.hourTensView.setId(this.hourTensId);
			this.hourTensView.getPaint().setFakeBoldText(true);
			this.hourTensView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
					DimensionUtil.timeTextSize);
			this.timeRow.addView(this.hourTensView);

		}

		if (this.hourOnesView == null) {

			this.hourOnesView = new StyledTextView(this.context);

			LayoutParams hourOnesLp = new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// The digits form a chain: hour tens, hour ones, minute tens, minute ones. Each sits
			// RIGHT_OF the one before it and aligns its top with the hour-tens view, so all four
			// share one top edge.
			hourOnesLp.addRule(RelativeLayout.RIGHT_OF, this.hourTensId);
			hourOnesLp.addRule(RelativeLayout.ALIGN_TOP, this.hourTensId);
			this.hourOnesView.setLayoutParams(hourOnesLp);
			this.hourOnesView.setId(this.hourOnesId);
			// Only the two hour digits are drawn fake-bold; the minute digits keep the normal
			// weight.
			this.hourOnesView.getPaint().setFakeBoldText(true);
			this.hourOnesView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
					DimensionUtil.timeTextSize);
			this.timeRow.addView(this.hourOnesView);

		}

		if (this.minuteTensView == null) {

			this.minuteTensView = new StyledTextView(this.context);

			LayoutParams minuteTensLp = new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			minuteTensLp.addRule(RelativeLayout.RIGHT_OF, this.hourOnesId);
			minuteTensLp.addRule(RelativeLayout.ALIGN_TOP, this.hourTensId);
			this.minuteTensView.setLayoutParams(minuteTensLp);
			this.minuteTensView.setId(this.minuteTensId);
			this.minuteTensView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
					DimensionUtil.timeTextSize);
			this.timeRow.addView(this.minuteTensView);

		}

		if (this.minuteOnesView == null) {

			this.minuteOnesView = new StyledTextView(this.context);

			LayoutParams minuteOnesLp = new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			minuteOnesLp.addRule(RelativeLayout.RIGHT_OF, this.minuteTensId);
			minuteOnesLp.addRule(RelativeLayout.ALIGN_TOP, this.hourTensId);
			this.minuteOnesView.setLayoutParams(minuteOnesLp);
			this.minuteOnesView.setId(this.minuteOnesId);
			this.minuteOnesView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
					DimensionUtil.timeTextSize);
			this.timeRow.addView(this.minuteOnesView);

		}

		if (this.amPmView == null) {

			this.amPmView = new StyledTextView(this.context);

			LayoutParams amPmLp = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			// amPmView is added to clockPanel, not timeRow, so these rules treat timeRow as a
			// sibling: the label sits to its right, its bottom aligned with the row and raised by
			// the bottom margin. It starts GONE, and updateTime shows it only in 12-hour mode.
			amPmLp.addRule(RelativeLayout.RIGHT_OF, this.timeRowId);
			amPmLp.addRule(RelativeLayout.ALIGN_BOTTOM, this.timeRowId);
			amPmLp.bottomMargin = DimensionUtil.dpToPxY(25);
			this.amPmView.setLayoutParams(amPmLp);
			this.amPmView.setSingleLine();
			this.amPmView.getPaint().setFakeBoldText(true);
			this.amPmView.setId(this.amPmId);
			this.amPmView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			this.amPmView.setVisibility(GONE);
			this.clockPanel.addView(this.amPmView);

		}

		// 日期部分-----------------------------
		if (this.dateRow == null) {

			this.dateRow = new RelativeLayout(this.context);

			LayoutParams dateRowLp = new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// The date block sits under the whole time row, and the weekday line is stacked above
			// the date line inside it.
			dateRowLp.addRule(RelativeLayout.BELOW, this.timeRowId);
			dateRowLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			this.dateRow.setLayoutParams(dateRowLp);
			this.dateRow.setId(this.dateRowId);
			this.clockPanel.addView(this.dateRow);
		}

		if (this.weekdayView == null) {

			this.weekdayView = new StyledTextView(this.context);

			LayoutParams weekdayLp = new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			weekdayLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			this.weekdayView.setLayoutParams(weekdayLp);
			this.weekdayView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
					DimensionUtil.dateTextSize);
			this.weekdayView.setId(this.weekdayId);
			this.dateRow.addView(this.weekdayView);

		}

		if (this.dateView == null) {
			this.dateView = new StyledTextView(this.context);
			LayoutParams dateLp = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			dateLp.addRule(RelativeLayout.BELOW, this.weekdayId);
			dateLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			this.dateView.setLayoutParams(dateLp);
			this.dateView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
					DimensionUtil.dateTextSize);
			this.dateView.setId(this.dateTextId);
			this.dateRow.addView(this.dateView);
		}
		// 开始更新时间和日期
		this.updateTime();

		// 初始化画笔
		arcPaint = new Paint();
		arcPaint.setAntiAlias(true);
		arcPaint.setColor(Color.WHITE);
		arcPaint.setStyle(Paint.Style.STROKE);
		// The 1.5dp stroke width is converted to pixels with the display metrics, so the ring
		// keeps the same physical thickness across screen densities.
		arcPaint.setStrokeWidth(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 1.5f, getResources()
						.getDisplayMetrics()));

		// The arc bounds form a square with side dpToPx(500), centred horizontally on
		// ThemeConfig.screenWidth. For example, a width of 720 and a side of 500 give left 110 and
		// right 610.
		arcBounds = new RectF();
		arcBounds.top = DimensionUtil.dpToPxY(5);
		arcBounds.bottom = arcBounds.top + DimensionUtil.dpToPx(500);
		arcBounds.left = (ThemeConfig.screenWidth - DimensionUtil.dpToPx(500)) / 2;
		arcBounds.right = arcBounds.left + DimensionUtil.dpToPx(500);

	}

	@Override
	public final void onTick(final int frame) {
	}

	@Override
	protected final void dispatchDraw(final Canvas canvas) {
		super.dispatchDraw(canvas);
		// The arc is drawn after super.dispatchDraw, so it paints over the children. A start angle
		// of -180 is the 9 o'clock point, and a positive sweep runs clockwise from there; a
		// sweepAngle of 0 draws nothing.
		canvas.drawArc(arcBounds, -180.0f, sweepAngle, false, arcPaint);
	}

	/**
	 * Defines what this receiver should do when TIME_TICK has been received.
	 * Make the clock's date and time match the actual date and time.
	 */
	private final class TimeTickReceiver extends BroadcastReceiver {

		private TimeTickReceiver() {
		}

		/**
		 * Defines the actions to take when the BroadcastReceiver receives an
		 * Intent broadcast.
		 * 
		 * @param context
		 *            The context receiving the broadcast.
		 * @param intent
		 *            The intent used to send the broadcast.
		 */
		@Override
		public final void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_TIME_TICK)) {
				// 如果时钟可见，才更新，否则不更新
				if (visible) {
					// Ticks that arrive while the clock is hidden are dropped, so the text keeps
					// its last value until a tick comes while visible. Sending a message instead
					// of calling updateTime here moves the work onto tickHandler's thread.
					if (tickHandler != null) {
						tickHandler.sendEmptyMessage(0);
					}
				}
			}
		}
	}

	/**
	 * 更新时间
	 */
	private void updateTime() {

		// Returns without effect once release has nulled the views, so a late message does
		// nothing.
		if (hourTensView == null || hourOnesView == null
				|| minuteTensView == null || minuteOnesView == null
				|| dateView == null || weekdayView == null) {
			return;
		}

		final Date date = new Date();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);

		String hourTensText = null;
		String hourOnesText = null;
		final String hourString;
		// 0 表示12小时制
		if (RootView.is24Hour == 0) {
			// Calendar.HOUR gives 0 to 11, and 0 is shown as 12; HOUR_OF_DAY gives 0 to 23.
			final int hour = calendar.get(Calendar.HOUR);
			hourString = String.valueOf(hour == 0 ? 12 : hour);
		} else {
			hourString = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
		}
		// hourString has one or two characters. A single digit is padded with a leading "0": 9
		// gives "0" and "9", and 23 gives "2" and "3". In 12-hour mode an hour of 0 has already
		// become "12", which splits into "1" and "2".
		if (hourString.length() < 2) {
			hourOnesText = hourString.substring(0);
			hourTensText = "0";
		} else {
			hourTensText = hourString.substring(0, 1);
			hourOnesText = hourString.substring(1);
		}

		hourTensView.setText(hourTensText);
		hourOnesView.setText(hourOnesText);

		String minuteOnesText = null;
		String minuteTensText = null;
		final String minuteString = String.valueOf(calendar.get(Calendar.MINUTE));
		// The minute is split the same way: 5 gives "0" and "5", and 47 gives "4" and "7".
		if (minuteString.length() < 2) {
			minuteTensText = "0";
			minuteOnesText = minuteString.substring(0);
		} else {
			minuteTensText = minuteString.substring(0, 1);
			minuteOnesText = minuteString.substring(1);
		}

		minuteTensView.setText(minuteTensText);
		minuteOnesView.setText(minuteOnesText);

		// RootView.is24Hour equal to 0 selects 12-hour mode, the only mode in which the AM/PM
		// label is shown.
		if (RootView.is24Hour == 0) {
			amPmView.setVisibility(VISIBLE);
			int ampm = calendar.get(Calendar.AM_PM);
			amPmView.setText(ampm == Calendar.AM ? "AM" : "PM");
		} else {
			amPmView.setVisibility(GONE);
		}

		// 日期格式为 年,月；根据系统语言显示中文或英文的月份和星期
		String[] monthsCn = {"1\u6708", "2\u6708", "3\u6708", "4\u6708", "5\u6708", "6\u6708", "7\u6708",
				"8\u6708", "9\u6708", "10\u6708", "11\u6708", "12\u6708"};
		String[] monthsEn = {"JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEPT", "OCT", "NOV", "DEC"};
		Calendar monthCalendar = Calendar.getInstance();
		monthCalendar.setTime(date);
		// Calendar.MONTH is zero-based, running from 0 for January to 11 for December, which
		// matches the indexes of both 12-entry month tables. For example, 2 picks "MAR" in the
		// English table.
		int month = monthCalendar.get(Calendar.MONTH);
		if (month < 0) {
			month = 0;
		}
		// Date.getYear counts years from 1900, so adding 1900 gives the calendar year. The text is
		// that year, a comma, then the month name from the table that ThemeConfig.isChinese
		// selects.
		String dateText = new StringBuilder().append(date.getYear() + 1900).append(",")
				.append(ThemeConfig.isChinese(context) ? monthsCn[month] : monthsEn[month]).toString();
		dateView.setText(dateText);

		Date weekdayDate = new Date();
		String[] weekdaysCn = {"\u661f\u671f\u65e5", "\u661f\u671f\u4e00", "\u661f\u671f\u4e8c",
				"\u661f\u671f\u4e09", "\u661f\u671f\u56db", "\u661f\u671f\u4e94", "\u661f\u671f\u516d"};
		String[] weekdaysEn = {"SUNDAY", "MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY"};
		Calendar weekdayCalendar = Calendar.getInstance();
		weekdayCalendar.setTime(weekdayDate);
		int weekday = 0;
		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 gives 0 to 6,
		// matching both weekday tables, which start with Sunday. For example, Wednesday is 4 and
		// becomes index 3.
		int dayIndex = weekdayCalendar.get(Calendar.DAY_OF_WEEK) - 1;
		if (dayIndex >= 0) {
			weekday = dayIndex;
		}
		weekdayView.setText(ThemeConfig.isChinese(context) ? weekdaysCn[weekday] : weekdaysEn[weekday]);

	}

	/**
	 * 设置时钟的显示状态
	 * 
	 * @param isVisible
	 */
	public final void setClockVisible(final boolean isVisible) {

		// The TIME_TICK receiver reads this flag to decide whether to post an update.
		this.visible = isVisible;

		if (isVisible) {

			if (clockPanel != null) {
				clockPanel.setVisibility(VISIBLE);
			}

		} else {

			if (clockPanel != null) {
				// INVISIBLE hides the panel but keeps its space in the layout, unlike GONE; the
				// arc is drawn by this view itself and is not affected.
				clockPanel.setVisibility(INVISIBLE);
			}

		}
	}

	/**
	 * 设置外圆环显示百分圆
	 */
	public final void setProgress(int progress) {
		// progress is read as a percentage of a full circle: 100 gives 360 degrees and 25 gives
		// 90. invalidate makes dispatchDraw repaint the arc with the new sweep.
		sweepAngle = progress * 3.6f;
		invalidate();
	}

	@Override
	public final void release() {

		this.context.unregisterReceiver(timeTickReceiver);
		this.context = null;
		
		if(null != tickHandler) {
			// Removes any queued tick message, so no update is pending once the views below are
			// nulled.
			tickHandler.removeCallbacksAndMessages(null);
			tickHandler = null;
		}
		
		this.setBackgroundDrawable(null);
		this.spareView = null;
		this.dateView = null;
		this.weekdayView = null;
		this.hourTensView = null;
		this.hourOnesView = null;
		this.minuteTensView = null;
		this.minuteOnesView = null;
		this.spareView2 = null;
		// The inner layouts are emptied before removeAllViews detaches the top-level children from
		// this view.
		if (timeRow != null) {
			this.timeRow.removeAllViews();
			this.timeRow = null;
		}
		if (dateRow != null) {
			this.dateRow.removeAllViews();
			this.dateRow = null;
		}
		if (clockPanel != null) {
			this.clockPanel.removeAllViews();
			this.clockPanel = null;
		}
		if (spareLayout != null) {
			this.spareLayout.removeAllViews();
			this.spareLayout = null;
		}

		this.removeAllViews();

	}
}
