/*
 * Shows one forecast entry as a vertical, centred stack: a 14dp description text, a 70dp square
 * weather icon with 8dp margins above and below, and an 11dp low/high temperature text.
 * updateWeather fills the three children from a WeatherInfo, release drops their references and
 * removes them, and onTick does nothing.
 */
package com.evrotia.goscreenlock.theme.venus.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evrotia.goscreenlock.theme.venus.util.DimensionUtil;
import com.evrotia.goscreenlock.theme.venus.util.StyledTextView;
import com.evrotia.goscreenlock.theme.venus.view.callback.FrameListener;
import com.evrotia.goscreenlock.theme.venus.weather.model.WeatherInfo;
import com.evrotia.goscreenlock.theme.venus.weather.util.TempUnitHelper;
import com.evrotia.goscreenlock.theme.venus.weather.util.TemperatureConverter;

import java.util.Locale;

public final class ForecastItemView extends LinearLayout implements
		FrameListener {
	private ImageView iconView = null;
	private StyledTextView descriptionView = null;
	private StyledTextView tempView = null;

	public ForecastItemView(Context context) {
		super(context);

		setGravity(Gravity.CENTER);
		setOrientation(VERTICAL);
		
		descriptionView = new StyledTextView(context);
		LinearLayout.LayoutParams descriptionViewParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		descriptionView.setLayoutParams(descriptionViewParams);
		descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		addView(descriptionView);

        iconView = new ImageView(context);
        LinearLayout.LayoutParams iconViewParams = new LinearLayout.LayoutParams(
				DimensionUtil.dpToPx(70), DimensionUtil.dpToPx(70));
		iconViewParams.topMargin = DimensionUtil.dpToPxY(8);
		iconViewParams.bottomMargin = DimensionUtil.dpToPxY(8);
		iconView.setLayoutParams(iconViewParams);
		addView(iconView);

		tempView = new StyledTextView(context);
		LinearLayout.LayoutParams tempViewParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		tempView.setLayoutParams(tempViewParams);
		tempView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
		addView(tempView);
	}

	/**
	 * Codes 0 and 1 blank all three children and return early. Otherwise the icon is the drawable
	 * named weather_<code>_s; if no such drawable exists, getIdentifier returns 0 and
	 * setBackgroundResource(0) leaves the icon with no background.
	 */
	public void updateWeather(WeatherInfo item) {
		// codes 0 and 1 carry no weather data
		if (item.getCode() == 1 || item.getCode() == 0) {
			tempView.setText("");
			descriptionView.setText("");
			iconView.setBackgroundDrawable(null);

			return;
		}

		int unit = TempUnitHelper.getTempUnit(getContext());

		float temp = item.getTemp();
		float tempHigh = item.getTempHigh();
		float tempLow = item.getTempLow();

		// Conversion applies when the stored unit is 2, or when it is 0 and the default locale's
		// language is not English; any other unit shows the stored numbers unchanged.
		if (unit == 2
				|| (unit == 0 
				&& !Locale.getDefault()
						.getLanguage().equalsIgnoreCase("en"))) {
			TemperatureConverter.convert(temp);
			tempHigh = TemperatureConverter.convert(tempHigh);
			tempLow = TemperatureConverter.convert(tempLow);
		}
		
		// Shown as low/high, each cast to int, which truncates toward zero: low 12.8 and high 21.6
		// become 12°/21°, and -3.6 becomes -3°.
		tempView.setText(String.valueOf((int) tempLow) + "°" + "/" + String.valueOf((int) tempHigh) + "°");
		descriptionView.setText(item.getDescription());

		int iconResId = getResources().getIdentifier(
				"weather_" + item.getCode() + "_s", "drawable",
				getContext().getPackageName());
		iconView.setBackgroundResource(iconResId);
	}

	@Override
	public void onTick(int frame) {
	}

	@Override
	public void release() {
		iconView = null;
		descriptionView = null;
		tempView = null;
		removeAllViews();
	}
}
