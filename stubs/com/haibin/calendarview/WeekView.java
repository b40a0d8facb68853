// Stand-in for CalendarView's WeekView (the library is not served): the single week row shown when the
// calendar is shrunk, drawn cell by cell through the hooks the app's CustomWeekView implements.
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Canvas;

public abstract class WeekView extends BaseView {

    public WeekView(Context context) {
        super(context);
    }

    /** Draws the selection behind the day; returning true lets the day's scheme be drawn as well. */
    protected abstract boolean onDrawSelected(Canvas canvas, Calendar calendar, int x, boolean hasScheme);

    protected abstract void onDrawScheme(Canvas canvas, Calendar calendar, int x);

    protected abstract void onDrawText(Canvas canvas, Calendar calendar, int x, boolean hasScheme, boolean isSelected);

    /** The row is the whole view, so y is always the top padding, which the hooks don't take. */
    @Override
    final void drawDay(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme, boolean isSelected) {
        final boolean drawScheme = !isSelected || onDrawSelected(canvas, calendar, x, hasScheme);
        if (hasScheme && drawScheme) {
            onDrawScheme(canvas, calendar, x);
        }
        onDrawText(canvas, calendar, x, hasScheme, isSelected);
    }
}
