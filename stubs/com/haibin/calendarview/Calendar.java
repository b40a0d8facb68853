// Stand-in for CalendarView's Calendar (the library is not served): only what the app calls. One day of the
// calendar (month 1 to 12), with the scheme (mark) it carries and whether it is today and in the shown month.
package com.haibin.calendarview;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public final class Calendar {

    /** One mark of a day: a colour and a text. */
    public static final class Scheme {

        int schemeColor;
        String scheme;

        public Scheme() {
        }

        Scheme(int schemeColor, String scheme) {
            this.schemeColor = schemeColor;
            this.scheme = scheme;
        }
    }

    int year;
    int month;
    int day;
    boolean currentDay;
    boolean currentMonth;
    int schemeColor;
    String scheme;
    List<Scheme> schemes = new ArrayList<>();

    public Calendar() {
    }

    /** A copy of the date of c (a java.util.Calendar) with no scheme. */
    static Calendar of(java.util.Calendar c) {
        final Calendar calendar = new Calendar();
        calendar.year = c.get(java.util.Calendar.YEAR);
        calendar.month = c.get(java.util.Calendar.MONTH) + 1;
        calendar.day = c.get(java.util.Calendar.DAY_OF_MONTH);
        return calendar;
    }

    /** This date at midnight, as a java.util.Calendar in the default time zone. */
    java.util.Calendar toJavaCalendar() {
        return new GregorianCalendar(year, month - 1, day);
    }

    public void setYear(int year) {
        this.year = year;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public int getDay() {
        return day;
    }

    public void setSchemeColor(int schemeColor) {
        this.schemeColor = schemeColor;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public String getScheme() {
        return scheme;
    }

    public void addScheme(Scheme scheme) {
        schemes.add(scheme);
    }

    public void addScheme(int schemeColor, String scheme) {
        schemes.add(new Scheme(schemeColor, scheme));
    }

    public boolean isCurrentDay() {
        return currentDay;
    }

    /** Whether the day belongs to the month on show (days of the weeks around it do not). */
    public boolean isCurrentMonth() {
        return currentMonth;
    }

    public long getTimeInMillis() {
        return toJavaCalendar().getTimeInMillis();
    }

    /** Two Calendars are equal when they stand for the same date, whatever their schemes. */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Calendar)) {
            return false;
        }
        final Calendar other = (Calendar) o;
        return year == other.year && month == other.month && day == other.day;
    }

    @Override
    public int hashCode() {
        return (year * 12 + month) * 31 + day;
    }

    /** yyyyMMdd: the key of the map given to CalendarView.setSchemeDate. */
    @Override
    public String toString() {
        return String.format(Locale.ROOT, "%04d%02d%02d", year, month, day);
    }
}
