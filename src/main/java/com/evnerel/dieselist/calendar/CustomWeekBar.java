/*
 * Shows the weekday header row above the calendar from the cv_week_bar layout, whose children are
 * TextViews. onWeekStartChange relabels each child for the chosen first day. onDateSelected moves
 * the selected state from the previously selected child, tracked in mPreSelectedIndex, to the
 * child for the new date.
 */
package com.evnerel.dieselist.calendar;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.WeekBar;
import com.evnerel.dieselist.R;

/**
 * CustomWeekBar
 */
public class CustomWeekBar extends WeekBar {

    /**
     * Child index selected last; it starts at 0, so the first selection clears child 0.
     */
    private int mPreSelectedIndex;

    public CustomWeekBar(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.cv_week_bar, this, true);
        setBackgroundColor(Color.WHITE);
        int padding = context.getResources().getDimensionPixelSize(R.dimen.dimen10dip);
        setPadding(padding, 0, padding, 0);
    }

    @Override
    protected void onDateSelected(Calendar calendar, int weekStart, boolean isClick) {
        //用于单独点击date的更新逻辑
        //获取上个选中日期的weekIndex,并unselect
        getChildAt(mPreSelectedIndex).setSelected(false);
        //获取选中日期的weekIndex,并select
        final int currentSelectedIndex = getViewIndexByCalendar(calendar, weekStart);
        getChildAt(currentSelectedIndex).setSelected(true);
        mPreSelectedIndex = currentSelectedIndex;

    }

    @Override
    protected void onWeekStartChange(int weekStart) {
        //用于weekstart改变时的更新逻辑
        for (int i = 0; i < getChildCount(); i++) {
            TextView tv = (TextView) getChildAt(i);
            tv.setText(getWeekString(i, weekStart));
        }
    }

    /**
     * With weekStart 1 the array is read in order. With 2 it shifts forward by one, so child 0
     * shows weeks[1] and child 6 wraps to weeks[0]. Any other value shifts back, so child 0 shows
     * weeks[6].
     */
    private String getWeekString(int weekNumber, int weekStart) {
        String[] weeks = getContext().getResources().getStringArray(R.array.weekDays);
        switch (weekStart) {
            case 1:
                return weeks[weekNumber];
            case 2:
                return weeks[weekNumber == 6 ? 0 : weekNumber + 1];
            default:
                return weeks[weekNumber == 0 ? 6 : weekNumber - 1];
        }
    }
}
