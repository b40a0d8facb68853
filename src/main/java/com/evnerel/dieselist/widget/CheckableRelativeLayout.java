/*
 * A RelativeLayout that keeps its own checked flag and exposes it as the state_checked drawable
 * state, so selectors on it or its children can react. setChecked changes the flag silently, while
 * toggle also tells the optional listener. A touch release toggles only an unchecked view, so
 * touching can check it but never uncheck it.
 */
package com.evnerel.dieselist.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Checkable;
import android.widget.RelativeLayout;

public class CheckableRelativeLayout extends RelativeLayout implements Checkable {
    private boolean mChecked = false;
    /**
     * Single-entry state array merged into the drawable state while the view is checked.
     */
    private static final int[] CheckedStateSet = {
            android.R.attr.state_checked
    };
    private OnCheckedChangeListener onCheckedChangeListener;

    public CheckableRelativeLayout(Context context) {
        super(context);
    }

    public CheckableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckableRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void setChecked(boolean isChecked) {
        mChecked = isChecked;
        refreshDrawableState();
    }

    @Override
    public void toggle() {
        mChecked = !mChecked;
        refreshDrawableState();
        // Only toggle notifies the listener, so changes made through setChecked reach no listener.
        if (onCheckedChangeListener != null) onCheckedChangeListener.onCheckedChanged(this, mChecked);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        onCheckedChangeListener = listener;
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved for state_checked, which gives mergeDrawableStates room to
        // append it.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CheckedStateSet);
        }
        return drawableState;
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(Checkable view, boolean isChecked);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // ACTION_UP toggles only when unchecked, so a checked view stays checked; super still
        // receives the event, so normal click handling runs as well.
        if (event.getAction() == MotionEvent.ACTION_UP && !isChecked()) {
            toggle();
        }
        return super.onTouchEvent(event);
    }
}
