/*
 * Adds nothing to RelativeLayout: it only gives the map wrapper its own class, with the three
 * usual view constructors so that it can be built in code or inflated from an XML layout.
 */
package com.evnerel.dieselist.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The RelativeLayout that wraps the map of a diese: MapScrollListener moves it (through its y)
 * so that it follows the map row of the list while that list scrolls.
 */
public class CustomRelativeWrapper extends RelativeLayout {

    public CustomRelativeWrapper(Context context) {
        super(context);
    }

    public CustomRelativeWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomRelativeWrapper(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
