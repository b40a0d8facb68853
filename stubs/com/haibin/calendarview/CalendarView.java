// Stand-in for CalendarView's CalendarView (the library is not served): only what the app calls. A week bar
// above either the month grid or, when shrunk inside a CalendarLayout, the week of the selection; horizontal
// flings move to the next or previous month (week), a tap selects a day, and marked days come from
// setSchemeDate. The views are the app's own classes, named in the layout with the attributes month_view,
// week_view and week_bar_view (class names); each needs a (Context) constructor.
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalendarView extends FrameLayout {

    public interface OnCalendarSelectListener {

        /** A tapped day lies outside the years the calendar covers. */
        void onCalendarOutOfRange(Calendar calendar);

        /** isClick is true for a tap, false when the selection was moved by code or by a page change. */
        void onCalendarSelect(Calendar calendar, boolean isClick);
    }

    public interface OnYearChangeListener {

        void onYearChange(int year);
    }

    public interface OnMonthChangeListener {

        /** month is 1 to 12. */
        void onMonthChange(int year, int month);
    }

    private static final int MIN_YEAR = 1900;
    private static final int MAX_YEAR = 2099;

    int itemHeight;
    boolean monthShown = true;

    private final MonthView monthView;
    private final WeekView weekView;
    private final WeekBar weekBar;
    private final LinearLayout yearLayout;
    private final TextView yearTitle;

    private int weekStart = java.util.Calendar.SUNDAY;
    private Calendar selected;
    /** The first day of the shown month (month grid) and of the shown week (week row). */
    private java.util.Calendar shownMonth;
    private java.util.Calendar shownWeek;
    private int yearLayoutYear;
    private int reportedYear;
    private int reportedMonth;
    private Map<String, Calendar> schemes = new HashMap<>();

    private OnCalendarSelectListener onCalendarSelectListener;
    private OnYearChangeListener onYearChangeListener;
    private OnMonthChangeListener onMonthChangeListener;

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The cell height is fixed here until setCalendarItemHeight is called, while the library
        // reads it from the calendar_height attribute.
        itemHeight = dp(56);
        monthView = (MonthView) newView(attrs, "month_view", true);
        weekView = (WeekView) newView(attrs, "week_view", false);
        weekBar = (WeekBar) newView(attrs, "week_bar_view", false);

        final LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        if (weekBar != null) {
            content.addView(weekBar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        monthView.calendarView = this;
        content.addView(monthView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        if (weekView != null) {
            weekView.calendarView = this;
            weekView.setVisibility(GONE);
            content.addView(weekView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        yearLayout = new LinearLayout(context);
        yearLayout.setOrientation(LinearLayout.VERTICAL);
        yearLayout.setBackgroundColor(Color.WHITE);
        yearLayout.setClickable(true);
        yearLayout.setVisibility(GONE);
        yearTitle = new TextView(context);
        yearLayout.addView(yearHeader(yearTitle));
        yearLayout.addView(monthGrid());
        addView(yearLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        final java.util.Calendar today = new GregorianCalendar();
        selected = Calendar.of(today);
        shownMonth = new GregorianCalendar(selected.year, selected.month - 1, 1);
        shownWeek = weekStartOf(selected.toJavaCalendar());
        reportedYear = selected.year;
        reportedMonth = selected.month;
        refresh();
        if (weekBar != null) {
            weekBar.onWeekStartChange(weekStart);
            weekBar.onDateSelected(selected, weekStart, false);
        }
    }

    public void setOnCalendarSelectListener(OnCalendarSelectListener listener) {
        onCalendarSelectListener = listener;
    }

    public void setOnYearChangeListener(OnYearChangeListener listener) {
        onYearChangeListener = listener;
    }

    /** The listener is told the month on show straight away. */
    public void setOnMonthChangeListener(OnMonthChangeListener listener) {
        onMonthChangeListener = listener;
        if (listener != null) {
            listener.onMonthChange(reportedYear, reportedMonth);
        }
    }

    /** Height of a day cell, in pixels. */
    public void setCalendarItemHeight(int itemHeight) {
        this.itemHeight = itemHeight;
        monthView.requestLayout();
        if (weekView != null) {
            weekView.requestLayout();
        }
    }

    public void setWeekStarWithMon() {
        weekStart = java.util.Calendar.MONDAY;
        shownWeek = weekStartOf(shownWeek);
        refresh();
        if (weekBar != null) {
            weekBar.onWeekStartChange(weekStart);
            weekBar.onDateSelected(selected, weekStart, false);
        }
    }

    /**
     * One day stays selected until another is tapped or set by scrollToCalendar; moving to another month
     * (week) leaves it as it is. That is the only selection mode of this stand-in, so there is nothing to set.
     */
    public void setSelectSingleMode() {
    }

    /** The days to mark, keyed by Calendar.toString(); each day is drawn with its scheme. */
    public void setSchemeDate(Map<String, Calendar> schemeDates) {
        schemes = new HashMap<>(schemeDates);
        refresh();
    }

    /** Redraws the days, marks included. */
    public void update() {
        refresh();
    }

    public Calendar getSelectedCalendar() {
        return selected;
    }

    /** Selects the day and shows its month (week). There are no page animations, so smooth changes nothing. */
    public void scrollToCalendar(int year, int month, int day, boolean smooth) {
        final Calendar target = Calendar.of(new GregorianCalendar(year, month - 1, day));
        if (!isInRange(target)) {
            return;
        }
        select(target, false);
    }

    /** Shows the twelve months of the year over the calendar; tapping one shows that month. */
    public void showYearSelectLayout(int year) {
        setMonthShown(true);
        showYear(Math.max(MIN_YEAR, Math.min(MAX_YEAR, year)));
        yearLayout.setVisibility(VISIBLE);
    }

    boolean isInRange(Calendar calendar) {
        // The range is fixed at 1900 to 2099 in this stub, while the library takes it from its
        // min_year and max_year attributes.
        return calendar.year >= MIN_YEAR && calendar.year <= MAX_YEAR;
    }

    void onDayClicked(Calendar day) {
        if (!isInRange(day)) {
            if (onCalendarSelectListener != null) {
                onCalendarSelectListener.onCalendarOutOfRange(day);
            }
            return;
        }
        select(day, true);
    }

    /** Moves the shown month (or week) by delta pages. */
    void showPage(int delta) {
        final java.util.Calendar page = (java.util.Calendar) (monthShown ? shownMonth : shownWeek).clone();
        if (monthShown) {
            page.add(java.util.Calendar.MONTH, delta);
        } else {
            page.add(java.util.Calendar.DAY_OF_MONTH, 7 * delta);
        }
        final int year = page.get(java.util.Calendar.YEAR);
        if (year < MIN_YEAR || year > MAX_YEAR) {
            return;
        }
        if (monthShown) {
            shownMonth = page;
        } else {
            shownWeek = page;
        }
        refresh();
        reportMonth();
    }

    /** An upward fling shrinks the calendar to one week, a downward one expands it; only inside a CalendarLayout. */
    void onVerticalFling(boolean down) {
        if (getParent() instanceof CalendarLayout && weekView != null) {
            setMonthShown(down);
        }
    }

    private void setMonthShown(boolean shown) {
        if (monthShown == shown || weekView == null) {
            return;
        }
        if (shown) {
            // The month of the selection when it is in the shown week, else the month of the week's first day.
            final java.util.Calendar anchor = weekDays().contains(selected) ? selected.toJavaCalendar() : shownWeek;
            shownMonth = new GregorianCalendar(anchor.get(java.util.Calendar.YEAR), anchor.get(java.util.Calendar.MONTH), 1);
        } else {
            // The week of the selection when it is in the shown month, else the month's first week.
            shownWeek = weekStartOf(selected.year == shownMonth.get(java.util.Calendar.YEAR)
                    && selected.month == shownMonth.get(java.util.Calendar.MONTH) + 1 ? selected.toJavaCalendar() : shownMonth);
        }
        monthShown = shown;
        monthView.setVisibility(shown ? VISIBLE : GONE);
        weekView.setVisibility(shown ? GONE : VISIBLE);
        refresh();
        reportMonth();
    }

    private void select(Calendar day, boolean isClick) {
        selected = Calendar.of(day.toJavaCalendar());
        shownMonth = new GregorianCalendar(selected.year, selected.month - 1, 1);
        shownWeek = weekStartOf(selected.toJavaCalendar());
        refresh();
        if (weekBar != null) {
            weekBar.onDateSelected(selected, weekStart, isClick);
        }
        if (onCalendarSelectListener != null) {
            onCalendarSelectListener.onCalendarSelect(selected, isClick);
        }
        reportMonth();
    }

    /** Tells the listeners when the month (year) on show has changed since last told. */
    private void reportMonth() {
        final java.util.Calendar shown = monthShown ? shownMonth : (weekDays().contains(selected) ? selected.toJavaCalendar() : shownWeek);
        final int year = shown.get(java.util.Calendar.YEAR);
        final int month = shown.get(java.util.Calendar.MONTH) + 1;
        if (year != reportedYear && onYearChangeListener != null) {
            onYearChangeListener.onYearChange(year);
        }
        if ((year != reportedYear || month != reportedMonth) && onMonthChangeListener != null) {
            onMonthChangeListener.onMonthChange(year, month);
        }
        reportedYear = year;
        reportedMonth = month;
    }

    private void refresh() {
        monthView.setDays(monthDays());
        if (weekView != null) {
            weekView.setDays(weekDays());
        }
    }

    /** The whole weeks that hold the shown month. */
    private List<Calendar> monthDays() {
        final java.util.Calendar first = weekStartOf(shownMonth);
        final int month = shownMonth.get(java.util.Calendar.MONTH);
        final int lead = (int) Math.round((shownMonth.getTimeInMillis() - first.getTimeInMillis()) / 86_400_000d);
        final int count = lead + shownMonth.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
        final List<Calendar> days = days(first, (count + 6) / 7 * 7);
        for (Calendar day : days) {
            day.currentMonth = day.month == month + 1;
        }
        return days;
    }

    private List<Calendar> weekDays() {
        final List<Calendar> days = days(shownWeek, 7);
        final java.util.Calendar anchor = days.contains(selected) ? selected.toJavaCalendar() : shownWeek;
        for (Calendar day : days) {
            day.currentMonth = day.month == anchor.get(java.util.Calendar.MONTH) + 1;
        }
        return days;
    }

    private List<Calendar> days(java.util.Calendar from, int count) {
        final Calendar today = Calendar.of(new GregorianCalendar());
        final java.util.Calendar cursor = (java.util.Calendar) from.clone();
        final List<Calendar> days = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            final Calendar day = Calendar.of(cursor);
            day.currentDay = day.equals(today);
            final Calendar marked = schemes.get(day.toString());
            if (marked != null) {
                day.scheme = marked.scheme;
                day.schemeColor = marked.schemeColor;
                day.schemes = marked.schemes;
            }
            days.add(day);
            cursor.add(java.util.Calendar.DAY_OF_MONTH, 1);
        }
        return days;
    }

    private java.util.Calendar weekStartOf(java.util.Calendar date) {
        final java.util.Calendar start = new GregorianCalendar(date.get(java.util.Calendar.YEAR),
                date.get(java.util.Calendar.MONTH), date.get(java.util.Calendar.DAY_OF_MONTH));
        start.add(java.util.Calendar.DAY_OF_MONTH, -((start.get(java.util.Calendar.DAY_OF_WEEK) - weekStart + 7) % 7));
        return start;
    }

    private void showYear(int year) {
        if (year < MIN_YEAR || year > MAX_YEAR) {
            return;
        }
        if (yearLayoutYear != 0 && year != yearLayoutYear && onYearChangeListener != null) {
            onYearChangeListener.onYearChange(year);
        }
        yearLayoutYear = year;
        yearTitle.setText(String.valueOf(year));
    }

    private View yearHeader(TextView title) {
        final LinearLayout header = new LinearLayout(getContext());
        header.setGravity(Gravity.CENTER);
        final TextView previous = label("\u2039");
        previous.setOnClickListener(v -> showYear(yearLayoutYear - 1));
        final TextView next = label("\u203A");
        next.setOnClickListener(v -> showYear(yearLayoutYear + 1));
        title.setGravity(Gravity.CENTER);
        title.setPadding(dp(16), dp(12), dp(16), dp(12));
        header.addView(previous);
        header.addView(title);
        header.addView(next);
        return header;
    }

    private View monthGrid() {
        final GridLayout grid = new GridLayout(getContext());
        grid.setColumnCount(3);
        final String[] names = new DateFormatSymbols().getShortMonths();
        for (int i = 0; i < 12; i++) {
            final int month = i;
            final TextView name = label(names[i]);
            name.setOnClickListener(v -> {
                yearLayout.setVisibility(GONE);
                shownMonth = new GregorianCalendar(yearLayoutYear, month, 1);
                refresh();
                reportMonth();
            });
            final GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                    GridLayout.spec(GridLayout.UNDEFINED, 1f), GridLayout.spec(GridLayout.UNDEFINED, 1f));
            params.width = 0;
            grid.addView(name, params);
        }
        return grid;
    }

    private TextView label(String text) {
        final TextView label = new TextView(getContext());
        label.setText(text);
        label.setGravity(Gravity.CENTER);
        label.setPadding(dp(16), dp(16), dp(16), dp(16));
        return label;
    }

    private View newView(AttributeSet attrs, String attribute, boolean required) {
        String className = null;
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            if (attribute.equals(attrs.getAttributeName(i))) {
                className = attrs.getAttributeValue(i);
            }
        }
        // With no class named, this stub throws for the month view and leaves out the week view
        // and week bar, while the library falls back to its own default views.
        if (className == null || className.isEmpty()) {
            if (required) {
                throw new IllegalStateException("CalendarView needs the attribute " + attribute + " (a class name)");
            }
            return null;
        }
        try {
            return (View) Class.forName(className).getConstructor(Context.class).newInstance(getContext());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("CalendarView can't create " + attribute + " " + className, e);
        }
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
