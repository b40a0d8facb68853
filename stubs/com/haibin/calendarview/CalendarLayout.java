// Stand-in for CalendarView's CalendarLayout (the library is not served): the vertical container of a
// CalendarView and the content below it. Inside it the calendar can be shrunk to one week with an upward
// fling and expanded again with a downward one; isExpand() tells which is shown.
package com.haibin.calendarview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class CalendarLayout extends LinearLayout {

    public CalendarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /** True while the calendar shows the whole month, false when it is shrunk to one week. */
    public boolean isExpand() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof CalendarView) {
                return ((CalendarView) getChildAt(i)).monthShown;
            }
        }
        return true;
    }
}
