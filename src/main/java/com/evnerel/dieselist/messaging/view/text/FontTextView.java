/*
 * A plain TextView whose four constructors pass straight through to the platform ones.
 */
package com.evnerel.dieselist.messaging.view.text;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

public class FontTextView extends TextView {

	private static final String VALUE_FONT_DIR_PREFIX = "font/";

	public FontTextView(Context context) {
		super(context);
	}

	public FontTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FontTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The four-argument super constructor exists only from API 21, so this constructor can only be
	 * called on those versions.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public FontTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

}
