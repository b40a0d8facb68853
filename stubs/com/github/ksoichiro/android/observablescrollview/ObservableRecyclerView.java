// Stand-in for ObservableScrollView's ObservableRecyclerView (the original extends the pre-AndroidX
// RecyclerView): an AndroidX RecyclerView that reports its vertical scroll offset and touches to the callbacks.
package com.github.ksoichiro.android.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Each scroll compares the vertical offset with the previous one: UP when it grows, DOWN when it
 * shrinks. A touch-down resets this to STOP and flags the next scroll as first, and up or cancel
 * reports the last direction.
 */
public class ObservableRecyclerView extends RecyclerView {

    private ObservableScrollViewCallbacks callbacks;
    private int previousScrollY;
    private boolean dragging;
    private boolean firstScroll;
    private ScrollState scrollState = ScrollState.STOP;

    public ObservableRecyclerView(Context context) {
        super(context);
    }

    public ObservableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        final int scrollY = computeVerticalScrollOffset();
        if (scrollY != previousScrollY) {
            scrollState = scrollY > previousScrollY ? ScrollState.UP : ScrollState.DOWN;
            previousScrollY = scrollY;
        }
        if (callbacks != null) {
            callbacks.onScrollChanged(scrollY, firstScroll, dragging);
        }
        firstScroll = false;
    }

    /** Sees every touch of the list, including those its items handle. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                firstScroll = true;
                scrollState = ScrollState.STOP;
                if (callbacks != null) {
                    callbacks.onDownMotionEvent();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                if (callbacks != null) {
                    callbacks.onUpOrCancelMotionEvent(scrollState);
                }
                break;
        }
        return super.dispatchTouchEvent(event);
    }
}
