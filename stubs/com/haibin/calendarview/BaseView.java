// Part of the stand-in for CalendarView (the library is not served): what MonthView and WeekView share. It
// holds the paints and cell sizes the app's CustomMonthView/CustomWeekView draw with, lays the days out in
// rows of seven cells, and turns taps and flings into selections, page changes and expand/shrink requests.
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

abstract class BaseView extends View {

    /**
     * Colours and text sizes are fixed in this stub, while the library takes them from the
     * CalendarView's colour and text-size attributes.
     */
    protected Paint mCurMonthTextPaint = textPaint(0xff333333, 14);
    protected Paint mOtherMonthTextPaint = textPaint(0xffe1e1e1, 14);
    protected Paint mCurMonthLunarTextPaint = textPaint(0xffcfcfcf, 10);
    protected Paint mOtherMonthLunarTextPaint = textPaint(0xffe1e1e1, 10);
    protected Paint mSchemeTextPaint = textPaint(0xff333333, 14);
    protected Paint mSchemeLunarTextPaint = textPaint(0xffcfcfcf, 10);
    protected Paint mCurDayTextPaint = textPaint(accentColor(), 14);
    protected Paint mSelectTextPaint = textPaint(Color.WHITE, 14);
    protected Paint mSelectedPaint = fillPaint(accentColor());

    /** Size of one day cell, set before every draw. */
    protected int mItemWidth;
    protected int mItemHeight;
    /** Baseline of the day number, from the top of a cell, for mCurMonthTextPaint's size. */
    protected float mTextBaseLine;

    CalendarView calendarView;
    List<Calendar> days = new ArrayList<>();

    private final GestureDetector gestureDetector;

    BaseView(Context context) {
        super(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                final Calendar day = dayAt(e.getX(), e.getY());
                if (day != null && calendarView != null) {
                    calendarView.onDayClicked(day);
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (calendarView == null) {
                    return false;
                }
                if (Math.abs(velocityX) > Math.abs(velocityY)) {
                    calendarView.showPage(velocityX < 0 ? 1 : -1);
                } else {
                    calendarView.onVerticalFling(velocityY > 0);
                }
                return true;
            }
        });
    }

    /** Called before each draw, once the cell sizes are known, to size the paints. */
    protected void onPreviewHook() {
    }

    protected boolean isSelected(Calendar calendar) {
        return calendarView != null && calendar.equals(calendarView.getSelectedCalendar());
    }

    protected boolean isInRange(Calendar calendar) {
        return calendarView != null && calendarView.isInRange(calendar);
    }

    /** Draws one day whose cell's top-left corner is (x, y). */
    abstract void drawDay(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme, boolean isSelected);

    void setDays(List<Calendar> days) {
        this.days = days;
        requestLayout();
        invalidate();
    }

    private int rows() {
        return (days.size() + 6) / 7;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int itemHeight = calendarView == null ? 0 : calendarView.itemHeight;
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                rows() * itemHeight + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (calendarView == null || days.isEmpty()) {
            return;
        }
        mItemWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / 7;
        mItemHeight = calendarView.itemHeight;
        onPreviewHook();
        final Paint.FontMetrics metrics = mCurMonthTextPaint.getFontMetrics();
        mTextBaseLine = mItemHeight / 2f - metrics.descent + (metrics.bottom - metrics.top) / 2;
        for (int i = 0; i < days.size(); i++) {
            final Calendar day = days.get(i);
            final int x = getPaddingLeft() + (i % 7) * mItemWidth;
            final int y = getPaddingTop() + (i / 7) * mItemHeight;
            drawDay(canvas, day, x, y, day.scheme != null || !day.schemes.isEmpty(), isSelected(day));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    private Calendar dayAt(float x, float y) {
        if (mItemWidth <= 0 || mItemHeight <= 0) {
            return null;
        }
        final int column = (int) ((x - getPaddingLeft()) / mItemWidth);
        final int row = (int) ((y - getPaddingTop()) / mItemHeight);
        final int index = row * 7 + column;
        return column < 0 || column > 6 || row < 0 || index >= days.size() ? null : days.get(index);
    }

    private Paint textPaint(int color, float sp) {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics()));
        return paint;
    }

    private static Paint fillPaint(int color) {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        return paint;
    }

    /** The theme's accent colour, or a plain blue when the theme has none. */
    private int accentColor() {
        final TypedValue value = new TypedValue();
        if (getContext().getTheme().resolveAttribute(android.R.attr.colorAccent, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return 0xff489dff;
    }
}
