/*
 * Builds a weather panel in code: a large current temperature, condition text, address with a
 * location icon, a weather icon, a high/low range, and a centred row of five ForecastItemView
 * children. updateWeather fills the main views from a WeatherInfo, then parses that info's raw
 * data with ForecastParser and passes the entries to the forecast row. release detaches and
 * recycles the location icon, drops the view references, releases each forecast item and removes
 * all children.
 */
package com.evrotia.goscreenlock.theme.venus.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evrotia.goscreenlock.theme.venus.R;
import com.evrotia.goscreenlock.theme.venus.util.BitmapUtil;
import com.evrotia.goscreenlock.theme.venus.util.DimensionUtil;
import com.evrotia.goscreenlock.theme.venus.util.StyledTextView;
import com.evrotia.goscreenlock.theme.venus.view.callback.FrameListener;
import com.evrotia.goscreenlock.theme.venus.weather.model.WeatherInfo;
import com.evrotia.goscreenlock.theme.venus.weather.util.ForecastParser;
import com.evrotia.goscreenlock.theme.venus.weather.util.TempUnitHelper;
import com.evrotia.goscreenlock.theme.venus.weather.util.TemperatureConverter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public final class WeatherPanelView extends RelativeLayout implements FrameListener {
	private StyledTextView tempView = null;
	private StyledTextView addressView = null;
	private StyledTextView tempRangeView = null;
	private StyledTextView conditionView = null;
	private ImageView iconView = null;
	private BitmapDrawable locationIcon = null;
	/**
	 * The five ForecastItemView children, in left-to-right order.
	 */
	private ArrayList forecastItems = null;

	public WeatherPanelView(final Context context) {
		super(context);
		buildViews(context);
	}

	private void buildViews(final Context context) {
		forecastItems = new ArrayList();
		tempView = new StyledTextView(context);
		RelativeLayout.LayoutParams tempViewParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		tempViewParams.leftMargin = DimensionUtil.dpToPx(94);
		tempViewParams.topMargin = DimensionUtil.dpToPxY(135);
		tempView.setLayoutParams(tempViewParams);
		tempView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 57);
		// Id 101 is the anchor the condition and address views align their left edges with.
		tempView.setId(101);
		addView(tempView);

		conditionView = new StyledTextView(context);
		RelativeLayout.LayoutParams conditionViewParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		conditionViewParams.topMargin = DimensionUtil.dpToPxY(264);
		conditionViewParams.addRule(RelativeLayout.ALIGN_LEFT, 101);
		conditionView.setLayoutParams(conditionViewParams);
		conditionView.setTextColor(Color.WHITE);
		conditionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 27);
		addView(conditionView);

		addressView = new StyledTextView(context);
		RelativeLayout.LayoutParams addressViewParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		addressViewParams.topMargin = DimensionUtil.dpToPxY(340);
		addressViewParams.addRule(RelativeLayout.ALIGN_LEFT, 101);
		addressView.setLayoutParams(addressViewParams);
		addressView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 27);
		
		// setCompoundDrawables uses the drawable's bounds as they are, so they are set first: 30dp
		// wide, 44dp high on the vertical scale.
		locationIcon = new BitmapDrawable(getResources(), 
				 BitmapUtil.loadBitmap(context, R.drawable.loc));
		locationIcon.setBounds(0, 0, DimensionUtil.dpToPx(30),
				DimensionUtil.dpToPxY(44));
		
		addressView.setCompoundDrawables(locationIcon, null, null, null);
		addressView.setCompoundDrawablePadding(DimensionUtil.dpToPx(10));
		
		addView(addressView);
		
		iconView = new ImageView(context);
		RelativeLayout.LayoutParams iconViewParams = new RelativeLayout.LayoutParams(
				DimensionUtil.dpToPx(124), DimensionUtil.dpToPx(124));
		iconViewParams.leftMargin = DimensionUtil.dpToPx(477);
		iconViewParams.topMargin = DimensionUtil.dpToPxY(135);
		iconView.setLayoutParams(iconViewParams);
		addView(iconView);

		tempRangeView = new StyledTextView(context);
		RelativeLayout.LayoutParams tempRangeViewParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		tempRangeViewParams.leftMargin = DimensionUtil.dpToPx(450);
		tempRangeViewParams.topMargin = DimensionUtil.dpToPxY(263);
		tempRangeView.setLayoutParams(tempRangeViewParams);
		tempRangeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 27);
		addView(tempRangeView);

		RelativeLayout forecastItemContainer = new RelativeLayout(context);
		RelativeLayout.LayoutParams forecastItemContainerParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		forecastItemContainerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		forecastItemContainerParams.topMargin = DimensionUtil.dpToPxY(464);
		forecastItemContainer.setLayoutParams(forecastItemContainerParams);
		addView(forecastItemContainer);

		ForecastItemView forecastItem;
		RelativeLayout.LayoutParams forecastItemParams;
		// Ids run 200 to 204; each item after the first sits right of the item with the previous
		// id, 40dp apart, forming one row inside the centred container.
		for (int i = 0; i < 5; i++) {
			forecastItem = new ForecastItemView(context);
			forecastItemParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);

			if (i != 0) {
				forecastItemParams.addRule(RelativeLayout.RIGHT_OF,
						200 + i - 1);
				forecastItemParams.leftMargin = DimensionUtil.dpToPx(40);
			}

			forecastItem.setLayoutParams(forecastItemParams);
			forecastItem.setId(200 + i);
			forecastItemContainer.addView(forecastItem);
			forecastItems.add(forecastItem);
		}
	}

	public void updateWeather(WeatherInfo info) {
		// codes 0 and 1 carry no weather data
		if (info.getCode() == 1 || info.getCode() == 0) {
			tempView.setText("");
			tempRangeView.setText("");
			addressView.setText("");
			conditionView.setText("");
			iconView.setBackgroundDrawable(null);

			// Returns before the forecast section, so the forecast items keep their previous
			// content.
			return;
		}

		int unit = TempUnitHelper.getTempUnit(getContext());

		float temp = info.getTemp();
		float tempHigh = info.getTempHigh();
		float tempLow = info.getTempLow();

		// Same rule as ForecastItemView: convert when the unit is 2, or when it is 0 and the
		// default language is not English.
		if (unit == 2
				|| (unit == 0 
				&& !Locale.getDefault()
						.getLanguage().equalsIgnoreCase("en"))) {
			temp = TemperatureConverter.convert(temp);
			tempHigh = TemperatureConverter.convert(tempHigh);
			tempLow = TemperatureConverter.convert(tempLow);
		}

		// Casts truncate toward zero; the range here reads high/low, the reverse of the forecast
		// items' low/high.
		tempView.setText(String.valueOf((int) temp) + "°");
		tempRangeView.setText(String.valueOf((int) tempHigh) + "°/"
				+ String.valueOf((int) tempLow) + "°");
		addressView.setText(info.getAddress());
		// The condition text is the string resource weather_<code>; if none exists, getIdentifier
		// returns 0 and getString throws Resources.NotFoundException.
		conditionView.setText(getResources().getString(
				getResources().getIdentifier(
						"weather_" + info.getCode(), "string",
						getContext().getPackageName())));
		iconView.setBackgroundResource(getResources().getIdentifier(
				"weather_" + info.getCode(), "drawable",
				getContext().getPackageName()));

		// The forecast comes from the same WeatherInfo's raw data and is parsed again on every
		// call.
		byte[] rawData = info.getRawData();
		ForecastParser parser = new ForecastParser();
		parser.parse(rawData);

		ArrayList forecastItemsData = parser.getItems();

		if (forecastItemsData != null) {
			int count = forecastItems.size();

			ForecastItemView forecastItem;
			ForecastParser forecastItemData;
			WeatherInfo forecastItemInfo;

			// Parsed entry 0 is skipped and view i shows entry i+1; the loop stops once entry i+1
			// is missing, so with 4 entries views 0 to 2 are filled and views 3 and 4 keep their
			// old content.
			for (int i = 0; i < count; i++) {
				if (forecastItemsData.size() <= i + 1) {
					break;
				}

				forecastItem = (ForecastItemView) forecastItems.get(i);
				forecastItemData = ((ForecastParser) forecastItemsData
						.get(i + 1));

				forecastItemInfo = new WeatherInfo();

				forecastItemInfo.setTemp(forecastItemData.getTemp());
				forecastItemInfo.setTempHigh(forecastItemData.getTempHigh());
				forecastItemInfo.setTempLow(forecastItemData.getTempLow());
				forecastItemInfo.setCode(forecastItemData.getCode());
				forecastItemInfo.setIconCode(forecastItemData.getIconCode());

				// Upper-cased with the default locale; a null description is passed on as null.
				String description = forecastItemData.getDescription();
				if (description != null) {
					description = description.toUpperCase();
				}
				forecastItemInfo.setDescription(description);

				// Only code, temperatures and description are read by ForecastItemView, so the
				// address and raw data are not set here.
				forecastItem.updateWeather(forecastItemInfo);
			}
		}
	}

	@Override
	public void onTick(int frame) {
	}

	@Override
	public void release() {
		// The icon is detached from the address view before BitmapUtil.recycle, so the view no
		// longer draws it.
		addressView.setCompoundDrawables(null, null, null, null);
		BitmapUtil.recycle(locationIcon);
		locationIcon = null;
		iconView = null;
		tempView = null;
		addressView = null;
		tempRangeView = null;
		conditionView = null;

		// Each forecast item drops its own children; the list itself is kept.
		if (forecastItems != null) {
			for (Iterator iterator = forecastItems.iterator(); iterator
					.hasNext();) {
				ForecastItemView item = (ForecastItemView) iterator.next();
				item.release();
			}
		}

		removeAllViews();
	}
}
