/*
 * A TextView that applies the theme typeface and white text when it is built. RootView.typeface is
 * read once in the constructor, so it has to be set before these views are created.
 */
package com.evrotia.goscreenlock.theme.venus.util;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import com.evrotia.goscreenlock.theme.venus.view.RootView;

/**
 * Text in the theme's font, white over the theme backgrounds.
 */
public class StyledTextView extends TextView {

	public StyledTextView(Context context) {
		super(context);
		setTypeface(RootView.typeface);
		setTextColor(Color.WHITE);
	}
}
