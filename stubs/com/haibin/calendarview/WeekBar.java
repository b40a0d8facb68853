// Stand-in for CalendarView's WeekBar (the library is not served): the row of weekday names above the days.
// The app's CustomWeekBar fills it with seven TextViews and updates them through these hooks.
package com.haibin.calendarview;

import android.content.Context;
import android.widget.LinearLayout;

public class WeekBar extends LinearLayout {

    public WeekBar(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    /** Called when a day is selected, by a tap (isClick) or by the app (scrollToCalendar). */
    protected void onDateSelected(Calendar calendar, int weekStart, boolean isClick) {
    }

    /** Called with the first day of the week: java.util.Calendar.SUNDAY (1) or MONDAY (2). */
    protected void onWeekStartChange(int weekStart) {
    }

    /** The column (0 to 6) of the day's weekday when weeks start on weekStart. */
    protected int getViewIndexByCalendar(Calendar calendar, int weekStart) {
        return (calendar.toJavaCalendar().get(java.util.Calendar.DAY_OF_WEEK) - weekStart + 7) % 7;
    }
}
