// Stand-in for ObservableScrollView's callbacks interface (the AndroidX-less original can't be used).
package com.github.ksoichiro.android.observablescrollview;

public interface ObservableScrollViewCallbacks {

    /** scrollY is the vertical scroll offset in pixels; firstScroll is true for the first change after a touch-down. */
    void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging);

    void onDownMotionEvent();

    void onUpOrCancelMotionEvent(ScrollState scrollState);
}
