/*
 * Draws each day cell of a week row for the haibin calendar library's WeekView: the selection
 * circle, a gray circle for today, an action icon for days that carry a scheme, and the day
 * number. The constructor sets up colours and the RobotoBold typeface once. onPreviewHook then
 * sets text size, paddings and icon scale from the device density bucket and derives the circle
 * radius from the cell size. The draw callbacks read those fields, so their sizes depend on
 * onPreviewHook having run first.
 */
package com.evnerel.dieselist.calendar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.WeekView;
import com.evnerel.dieselist.DieselistApplication;
import com.evnerel.dieselist.fragment.CalendarFragment;
import com.evnerel.dieselist.messaging.message.messageItem.action.ActionViewHolder;

public class CustomWeekView extends WeekView {
    /**
     * Pixels by which the selection and today circles are lifted above the cell centre; every
     * density case in onPreviewHook overwrites this 8dp default.
     */
    private int radiusPadding = dipToPx(getContext(), 8);
    private int actionPadding = dipToPx(getContext(), 8);
    /**
     * Multiplier on the 50-px base icon size; 1 is kept only if no density case matches.
     */
    private float actionIconRatioSize = 1f;
    private Paint mTextPaint = new Paint();
    private Paint mSolarTermTextPaint = new Paint();
    private Paint mPointPaint = new Paint();
    private Paint mCurrentDayPaint = new Paint();
    private Paint mSchemeBasicPaint = new Paint();
    private int mRadius;
    private float mCircleRadius;
    private float mPointRadius;
    private int mPadding;
    private float mSchemeBaseLine;

    public CustomWeekView(Context context) {
        super(context);

        mTextPaint.setTextSize(dipToPx(context, 8));
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setFakeBoldText(true);

        mSolarTermTextPaint.setColor(0xFF489DFF);
        mSolarTermTextPaint.setAntiAlias(true);
        mSolarTermTextPaint.setTextAlign(Paint.Align.CENTER);

        mSchemeBasicPaint.setAntiAlias(true);
        mSchemeBasicPaint.setStyle(Paint.Style.FILL);
        mSchemeBasicPaint.setTextAlign(Paint.Align.CENTER);
        mSchemeBasicPaint.setFakeBoldText(true);
        mSchemeBasicPaint.setColor(Color.WHITE);

        mPointPaint.setAntiAlias(true);
        mPointPaint.setStyle(Paint.Style.FILL);
        mPointPaint.setTextAlign(Paint.Align.CENTER);
        mPointPaint.setColor(Color.RED);

        mCurrentDayPaint.setAntiAlias(true);
        mCurrentDayPaint.setStyle(Paint.Style.FILL);
        mCurrentDayPaint.setColor(0xFFEAEAEA);

        // The inherited WeekView paints and the local ones all share the bold typeface from the
        // application's typeface manager.
        mSchemeBasicPaint.setTypeface(DieselistApplication.getTypefaceManager().getTypeface(context, DieselistApplication.Typefaces.RobotoBold));
        mCurMonthTextPaint.setTypeface(DieselistApplication.getTypefaceManager().getTypeface(context, DieselistApplication.Typefaces.RobotoBold));
        mOtherMonthTextPaint.setTypeface(DieselistApplication.getTypefaceManager().getTypeface(context, DieselistApplication.Typefaces.RobotoBold));
        mCurrentDayPaint.setTypeface(DieselistApplication.getTypefaceManager().getTypeface(context, DieselistApplication.Typefaces.RobotoBold));
        mSelectedPaint.setTypeface(DieselistApplication.getTypefaceManager().getTypeface(context, DieselistApplication.Typefaces.RobotoBold));
        mSchemeTextPaint.setTypeface(DieselistApplication.getTypefaceManager().getTypeface(context, DieselistApplication.Typefaces.RobotoBold));
        mSelectTextPaint.setTypeface(DieselistApplication.getTypefaceManager().getTypeface(context, DieselistApplication.Typefaces.RobotoBold));

        mCircleRadius = dipToPx(getContext(), 7);
        mPadding = dipToPx(getContext(), 5);
        mPointRadius = dipToPx(context, 2);
        Paint.FontMetrics fontMetrics = mSchemeBasicPaint.getFontMetrics();
        // Baseline for text vertically centred in a circle of mCircleRadius, nudged down by a
        // further 1dp.
        mSchemeBaseLine = mCircleRadius - fontMetrics.descent + (fontMetrics.bottom - fontMetrics.top) / 2 + dipToPx(getContext(), 1);

        // Renders this view in a software layer; each call sets the layer paint, so the second
        // paint is the one kept.
        setLayerType(View.LAYER_TYPE_SOFTWARE, mSelectedPaint);
        setLayerType(View.LAYER_TYPE_SOFTWARE, mSchemeBasicPaint);
    }

    /**
     * Sizes text, circle lift, icon gap and icon scale per density bucket; if no case matches,
     * text stays at 20dp and the field defaults stand. For example, an ULTRADPI icon is 100 px
     * square, while an LDPI one is 25 px.
     */
    @Override
    protected void onPreviewHook() {
        int textSize = dipToPx(getContext(), 20);

        switch (CalendarFragment.Companion.getDensity(getContext())) {
            case LDPI:
                textSize = dipToPx(getContext(), 12);
                radiusPadding = dipToPx(getContext(), 3);
                actionPadding = dipToPx(getContext(), 10);
                actionIconRatioSize = 0.5f;
                break;
            case MDPI:
                textSize = dipToPx(getContext(), 13);
                radiusPadding = dipToPx(getContext(), 3);
                actionPadding = dipToPx(getContext(), 10);
                actionIconRatioSize = 0.5f;
                break;
            case HDPI:
                textSize = dipToPx(getContext(), 15);
                radiusPadding = dipToPx(getContext(), 3);
                actionPadding = dipToPx(getContext(), 4.5f);
                actionIconRatioSize = 0.5f;
                break;
            case XHDPI:
                textSize = dipToPx(getContext(), 15);
                radiusPadding = dipToPx(getContext(), 3);
                actionPadding = dipToPx(getContext(), 4.5f);
                actionIconRatioSize = 0.75f;
                break;
            case XXHDPI:
                textSize = dipToPx(getContext(), 15);
                radiusPadding = dipToPx(getContext(), 3);
                actionPadding = dipToPx(getContext(), 7f);
                actionIconRatioSize = 1f;
                break;
            case XXXHDPI:
                textSize = dipToPx(getContext(), 15);
                radiusPadding = dipToPx(getContext(), 3);
                actionPadding = dipToPx(getContext(), 7f);
                actionIconRatioSize = 1f;
                break;
            case ULTRADPI:
                textSize = dipToPx(getContext(), 20);
                radiusPadding = dipToPx(getContext(), 10);
                actionPadding = dipToPx(getContext(), 8f);
                actionIconRatioSize = 2f;
                break;
        }


        mCurMonthTextPaint.setTextSize(textSize);
        mOtherMonthTextPaint.setTextSize(textSize);
        mCurDayTextPaint.setTextSize(textSize);
        mSchemeTextPaint.setTextSize(textSize);
        mSelectTextPaint.setTextSize(textSize);
        mSolarTermTextPaint.setTextSize(mCurMonthLunarTextPaint.getTextSize());

        // The radius is about 39% of the shorter cell side; for a cell 110 px wide and 130 px
        // tall, 110 / 11 = 10, and 10 * 4.3 gives 43 px.
        mRadius = (int) ((Math.min(mItemWidth, mItemHeight) / 11) * 4.3);
    }

    @Override
    protected boolean onDrawSelected(Canvas canvas, Calendar calendar, int x, boolean hasScheme) {
        // The circle is centred horizontally in the cell at x and raised by radiusPadding,
        // matching the today circle drawn in onDrawText.
        canvas.drawCircle(x + mItemWidth / 2, -radiusPadding + mItemHeight / 2, mRadius, mSelectedPaint);
        return true;
    }

    @Override
    protected void onDrawScheme(Canvas canvas, Calendar calendar, int x) {
        // Only recolours mPointPaint: white for the selected day, gray otherwise.
        if (isSelected(calendar)) {
            mPointPaint.setColor(Color.WHITE);
        } else {
            mPointPaint.setColor(Color.GRAY);
        }
    }

    @Override
    protected void onDrawText(Canvas canvas, Calendar calendar, int x, boolean hasScheme, boolean isSelected) {
        // cx is the cell's horizontal centre; top moves the day number up by a sixth of the cell
        // height.
        int cx = x + mItemWidth / 2;
        int cy = mItemHeight / 2;
        int top = -mItemHeight / 6;

        // Skipped when today is selected, because onDrawSelected has already drawn the selection
        // circle there.
        if (calendar.isCurrentDay() && !isSelected) {
            canvas.drawCircle(cx, cy - radiusPadding, mRadius, mCurrentDayPaint);
        }

        if (hasScheme) {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);
            // The scheme string names an action, which the application maps to an icon resource.
            int resourceId = DieselistApplication.getIconResourceFromAction(calendar.getScheme());

            // decodeResource returns null for non-bitmap drawables such as vectors, so the
            // drawable is then rendered to a bitmap instead.
            Bitmap bitmapPoint = BitmapFactory.decodeResource(getContext().getResources(), resourceId);
            if (bitmapPoint == null) {
                bitmapPoint = DieselistApplication.drawableToBitmap(ContextCompat.getDrawable(getContext(), resourceId));
            }
            // The square base is truncated to int; at XHDPI, 50 * 0.75 = 37.5 gives 37 px.
            int desiredWidth = (int) (50f * actionIconRatioSize);
            int desiredHeight = (int) (50f * actionIconRatioSize);
            if (bitmapPoint == null) {
                bitmapPoint = DieselistApplication.drawableToBitmap(ContextCompat.getDrawable(getContext(), resourceId));
            }

            // Two actions get a different width at the same height; at ratio 1, Crush is 65x50 and
            // FolderArchived is 44x50.
            if (calendar.getScheme().equals(ActionViewHolder.ActionType.Crush.getValue())) {
                desiredWidth = (int) (65f * actionIconRatioSize);
            } else if (calendar.getScheme().equals(ActionViewHolder.ActionType.FolderArchived.getValue())) {
                desiredWidth = (int) (44f * actionIconRatioSize);
            }

            Bitmap resized = Bitmap.createScaledBitmap(bitmapPoint, desiredWidth, desiredHeight, true);
            // The icon is centred on cx; its top sits at mPadding + actionPadding plus its own
            // height, so larger icons are drawn lower in the cell.
            canvas.drawBitmap(resized, cx - resized.getWidth() / 2, mPadding + (actionPadding) + resized.getHeight(), paint);
        }

        // Text colours are reset on every draw, overriding whatever the library set.
        mCurMonthTextPaint.setColor(0xFF333333);
        mCurMonthLunarTextPaint.setColor(0xFFCFCFCF);

        mSchemeTextPaint.setColor(0xFF333333);
        mSchemeLunarTextPaint.setColor(0xFFCFCFCF);

        mOtherMonthTextPaint.setColor(0xFFe1e1e1);
        mOtherMonthLunarTextPaint.setColor(0xFFe1e1e1);

        // Selected days use the select paint. Scheme days use the scheme paint only in the current
        // month. Other days use the current-month paint when they are today, or when they are in
        // the current month and in range, and the faded other-month paint otherwise.
        if (isSelected) {
            canvas.drawText(String.valueOf(calendar.getDay()), cx, mTextBaseLine + top, mSelectTextPaint);
        } else {
            if (hasScheme) {
                canvas.drawText(String.valueOf(calendar.getDay()), cx, mTextBaseLine + top, calendar.isCurrentMonth() ? mSchemeTextPaint : mOtherMonthTextPaint);
            } else {
                canvas.drawText(String.valueOf(calendar.getDay()), cx, mTextBaseLine + top, calendar.isCurrentDay() ? mCurMonthTextPaint : calendar.isCurrentMonth() && isInRange(calendar) ? mCurMonthTextPaint : mOtherMonthTextPaint);

            }
        }
    }

    /**
     * Rounds to the nearest pixel; at density 1.5, 7dp gives 10.5 + 0.5 = 11 px.
     */
    private static int dipToPx(Context context, float dip) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dip * density + 0.5f);
    }
}
