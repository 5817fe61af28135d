/*
 * Shows four theme choices in a row, each a vertical column with a preview image over a name
 * label. The chosen column is marked by giving its label the selected background. Clicking a
 * column moves the mark and reports that column's index through ThemeSelectListener;
 * highlightSelected moves the mark without reporting. The drawables array must hold at least four
 * entries, one per column in order.
 */
package com.evrotia.goscreenlock.theme.venus.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrotia.goscreenlock.theme.venus.R;
import com.evrotia.goscreenlock.theme.venus.util.DimensionUtil;
import com.evrotia.goscreenlock.theme.venus.view.callback.FrameListener;

public final class ThemePicker extends LinearLayout implements
		View.OnClickListener, FrameListener {
	/**
	 * Four column containers; child 0 of each is the preview image and child 1 is the name label,
	 * which onClick and highlightSelected rely on.
	 */
	private LinearLayout[] pageViews;
	private ThemeSelectListener listener;

	public ThemePicker(final Context context, BitmapDrawable[] drawables,
			int selected, final ThemeSelectListener listener) {
		super(context);

		this.listener = listener;

		setOrientation(LinearLayout.HORIZONTAL);

		pageViews = new LinearLayout[4];

		LayoutParams previewLayoutParams = new LayoutParams(
				DimensionUtil.dpToPx(100), DimensionUtil.dpToPx(100));
		LayoutParams nameLayoutParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		LayoutParams layoutParams;

		for (int index = 0; index < pageViews.length; index++) {
			// ///////////////////////////////////////////////////////////////////
			// 初始化该页主容器
			pageViews[index] = new LinearLayout(context);
			pageViews[index].setOrientation(LinearLayout.VERTICAL);
			pageViews[index].setGravity(Gravity.CENTER_HORIZONTAL);
			pageViews[index].setOnClickListener(this);

			layoutParams = new LayoutParams(DimensionUtil.dpToPx(115),
					LayoutParams.WRAP_CONTENT);
			// Spacing only between columns, none before the first.
			if (index != 0) {
				layoutParams.leftMargin = DimensionUtil.dpToPx(50);
			}

			pageViews[index].setLayoutParams(layoutParams);

			// ///////////////////////////////////////////////////////////////////
			// 添加该页皮肤预览图
			ImageView previewImage = new ImageView(context);
			previewImage.setLayoutParams(previewLayoutParams);

			pageViews[index].addView(previewImage);

			// A null drawable leaves that preview blank.
			if (drawables[index] != null) {
				previewImage.setBackgroundDrawable(drawables[index]);
			}

			// ///////////////////////////////////////////////////////////////////
			// 添加该页皮肤名称文本
			TextView nameView = new TextView(context);

			nameLayoutParams.topMargin = DimensionUtil.dpToPxY(25);
			nameView.setLayoutParams(nameLayoutParams);
			nameView.setGravity(Gravity.CENTER);
			pageViews[index].addView(nameView);

			if (index == 0) {
				nameView.setText("Sapphier");
			} else if (index == 1) {
				nameView.setText("Violet");
			} else if (index == 2) {
				nameView.setText("Neon");
			} else if (index == 3) {
				nameView.setText("Mazarine");
			}

			nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);

			// Initial mark; later changes go through onClick or highlightSelected.
			if (selected == index) {
				nameView.setBackgroundResource(R.drawable.selected_bg);
			}

			addView(pageViews[index]);
		}
	}

	@Override
	public final void onClick(View v) {
		// Clears every other label so exactly one is marked, and notifies only for the clicked
		// column.
		for (int index = 0; index < 4; index++) {
			View nameView = pageViews[index].getChildAt(1);

			if (pageViews[index] == v) {
				nameView.setBackgroundResource(R.drawable.selected_bg);

				if (listener != null) {
					listener.onThemeSelected(index);
				}

			} else {
				nameView.setBackgroundDrawable(null);
			}
		}
	}

	public final void highlightSelected(int selected) {
		for (int index = 0; index < 4; index++) {
			View nameView = pageViews[index].getChildAt(1);

			if (index == selected) {
				nameView.setBackgroundResource(R.drawable.selected_bg);
			} else {
				nameView.setBackgroundDrawable(null);
			}
		}
	}

	@Override
	public final void onTick(int tick) {
	}

	@Override
	public final void release() {
		// After this, pageViews is null, so onClick and highlightSelected must not be called
		// again.
		if (pageViews != null) {
			for (int index = 0; index < pageViews.length; index++) {
				pageViews[index].removeAllViews();
			}

			pageViews = null;
		}

		listener = null;

		removeAllViews();
	}

	public interface ThemeSelectListener {
		void onThemeSelected(int theme);
	}
}
