/*
 * Formats a message's epoch-millisecond time relative to now, moving from "now" to minutes, clock
 * time, "yesterday", weekday and full date as the gap grows. dateNeedsUpdated lets callers redraw
 * only when that label changes. The formats use the default locale and time zone.
 */
package com.evnerel.dieselist.messaging.utils;

import android.content.Context;

import com.evnerel.dieselist.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils
{
    public static String getTimestamp(Context context, long intDate)
    {
        final long intNow = System.currentTimeMillis();
        // Whole seconds are subtracted before dividing, so a message 119 s old gives minutes = 1
        // and one 59 s old gives 0, shown as "now". A future date gives a negative count and also
        // shows "now".
        int minutes = (int) (intNow / 1000 - intDate / 1000) / 60;
        if (minutes < 1)
        {
            return context.getString(R.string.Slyce_message_date_now);
        }
        if (minutes == 1)
        {
            return context.getResources().getQuantityString(R.plurals.app_date_minute_ago, minutes, minutes);
        }
        if (minutes < 60)
        {
            return context.getResources().getQuantityString(R.plurals.app_date_minute_ago, minutes, minutes);
        }
        // Hours are counted from whole minutes; for example, 65 minutes gives 1 and 419 minutes
        // gives 6.
        int hours = (int) (intNow / 1000 / 60 - intDate / 1000 / 60) / 60;
        int dateDay = getDayOfMonth(intDate);
        int todayDay = getDayOfMonth(intNow);
        // A message from the same day of the month and under 7 hours old shows only its time; for
        // example, one sent at 2:05 three hours ago shows "2:05".
        if (hours < 7 && dateDay == todayDay)
        {
            Date date = new Date(intDate);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("h:mm");
            return simpleDateFormat.format(date);
        }
        else
        {
            // Days are counted in 24-hour blocks rather than calendar days, so a message 30 hours
            // old gives 1 and shows "yesterday h:mm".
            int days = (int) (intNow / 1000 / 60 / 60 - intDate / 1000 / 60 / 60) / 24;
            if (days == 1)
            {
                Date date = new Date(intDate);
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("h:mm");
                return context.getString(R.string.Slyce_message_date_yesterday) + " " + simpleDateFormat.format(date);
            }
            else if (days < 7)
            {
                Date date = new Date(intDate);
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE h:mm");
                return simpleDateFormat.format(date);
            }
            else // older than a week, return the date
            {
                // Past a week, the year is added only when it differs from the current year.
                if (getYear(intDate) == getYear(intNow))
                {
                    Date date = new Date(intDate);
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM d, h:mm");
                    return simpleDateFormat.format(date);
                }
                else
                {
                    Date date = new Date(intDate);
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM d, yyyy, h:mm");
                    return simpleDateFormat.format(date);
                }
            }
        }
    }
    
    /**
     * Gets the day of the month by formatting with "d" and parsing the text back, in the default
     * time zone.
     */
    private static int getDayOfMonth(long time)
    {
        Date date = new Date(time);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("d");
        return Integer.parseInt(simpleDateFormat.format(date));
    }
    
    private static int getYear(long time)
    {
        Date date = new Date(time);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy");
        return Integer.parseInt(simpleDateFormat.format(date));
    }

    /**
     * True when no label is shown yet or the newly computed one differs, for example when "now"
     * has become a minute count.
     */
    public static boolean dateNeedsUpdated(Context context, long intDate, String currentDate)
    {
        return currentDate == null || !currentDate.equals(getTimestamp(context, intDate));
    }
}
