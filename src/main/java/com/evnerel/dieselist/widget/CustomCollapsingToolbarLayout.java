/*
 * A CollapsingToolbarLayout subclass whose constructors and onLayout pass straight through to the
 * superclass, so it lays out exactly as the base class does.
 */
package com.evnerel.dieselist.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.appbar.CollapsingToolbarLayout;

public class CustomCollapsingToolbarLayout extends CollapsingToolbarLayout
{
    public CustomCollapsingToolbarLayout(Context context)
    {
        super(context);
    }

    public CustomCollapsingToolbarLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CustomCollapsingToolbarLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        // Same arguments as received, so the layout result is entirely the base class's.
        super.onLayout(changed, left, top, right, bottom);
    }
}
