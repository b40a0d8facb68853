/*
 * Draws each day cell of a month grid for the haibin calendar library. onPreviewHook picks the
 * text size, circle offset, icon offset and icon scale from the screen density class, and sizes
 * the day circle from the cell size. The drawing hooks then use those values for each cell.
 * onDrawSelected fills a circle behind the selected day. onDrawText paints the current-day circle,
 * an action icon for days whose scheme names an action, and the day number, with a paint chosen by
 * selection, scheme, month and range.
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
import com.haibin.calendarview.MonthView;
import com.evnerel.dieselist.DieselistApplication;
import com.evnerel.dieselist.fragment.CalendarFragment;
import com.evnerel.dieselist.messaging.message.messageItem.action.ActionViewHolder;

public class CustomMonthView extends MonthView {

    private int mRadius;
    /**
     * Pixels the day circles are raised above the cell middle; the 8 dp default holds until
     * onPreviewHook replaces it for a matched density.
     */
    private int radiusPadding = dipToPx(getContext(), 8f);
    /**
     * Pixels subtracted from the icon's vertical position in onDrawText; replaced per density in
     * onPreviewHook.
     */
    private int actionPadding = dipToPx(getContext(), 8f);
    /**
     * Multiplier on the 50-pixel base icon size; for example 0.5 gives a 25 by 25 pixel icon.
     */
    private float actionIconRatioSize = 1;

    ///两端形圆的半径
    private float mCircleRadius;

    /// 圆点半径
    private float mPointRadius;

    ///内容边距
    private int mPadding;

    private float mSchemeBaseLine;

    private Paint mSolarTermTextPaint = new Paint();
    private Paint mPointPaint = new Paint();
    private Paint mCurrentDayPaint = new Paint();
    private Paint mSchemeBasicPaint = new Paint();
    private Paint mTextPaint = new Paint();

    public CustomMonthView(Context context) {
        super(context);

        // Sizes set here are fixed in dp; the day-number paints get their density-based text size
        // later in onPreviewHook.
        mTextPaint.setTextSize(dipToPx(context, 8));
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setFakeBoldText(true);
        mTextPaint.setTypeface(DieselistApplication.getTypefaceManager().getTypeface(context,DieselistApplication.Typefaces.RobotoBold));

        mSolarTermTextPaint.setColor(0xff489dff);
        mSolarTermTextPaint.setAntiAlias(true);
        mSolarTermTextPaint.setTextAlign(Paint.Align.CENTER);
        mSchemeBasicPaint.setAntiAlias(true);

        mSchemeBasicPaint.setStyle(Paint.Style.FILL);
        mSchemeBasicPaint.setTextAlign(Paint.Align.CENTER);
        mSchemeBasicPaint.setFakeBoldText(true);
        mSchemeBasicPaint.setColor(Color.WHITE);

        mCurrentDayPaint.setAntiAlias(true);
        mCurrentDayPaint.setStyle(Paint.Style.FILL);
        mCurrentDayPaint.setColor(0xffeaeaea);
        mCurrentDayPaint.setTypeface(DieselistApplication.getTypefaceManager().getTypeface(context, DieselistApplication.Typefaces.RobotoBold));

        mPointPaint.setAntiAlias(true);
        mPointPaint.setStyle(Paint.Style.FILL);
        mPointPaint.setTextAlign(Paint.Align.CENTER);
        mPointPaint.setColor(Color.RED);

        mSchemeBasicPaint.setTypeface(DieselistApplication.getTypefaceManager().getTypeface(context, DieselistApplication.Typefaces.RobotoBold));
        // Inherited library paints get the same bold typeface, so day numbers drawn with them
        // match the custom paints.
        mCurMonthTextPaint.setTypeface(DieselistApplication.getTypefaceManager().getTypeface(context, DieselistApplication.Typefaces.RobotoBold));
        mOtherMonthTextPaint.setTypeface(DieselistApplication.getTypefaceManager().getTypeface(context, DieselistApplication.Typefaces.RobotoBold));


        mCurrentDayPaint.setTypeface(DieselistApplication.getTypefaceManager().getTypeface(context, DieselistApplication.Typefaces.RobotoBold));
        mSelectedPaint.setTypeface(DieselistApplication.getTypefaceManager().getTypeface(context, DieselistApplication.Typefaces.RobotoBold));
        mSchemeTextPaint.setTypeface(DieselistApplication.getTypefaceManager().getTypeface(context, DieselistApplication.Typefaces.RobotoBold));
        mSelectTextPaint.setTypeface(DieselistApplication.getTypefaceManager().getTypeface(context, DieselistApplication.Typefaces.RobotoBold));

        mCircleRadius = dipToPx(getContext(), 7);
        mPadding = dipToPx(getContext(), 20);
        mPointRadius = dipToPx(context, 2);

        Paint.FontMetrics metrics = mSchemeBasicPaint.getFontMetrics();
        // Baseline offset for text centred in a circle of mCircleRadius: the radius, minus the
        // descent, plus half the full font height, plus 1 dp.
        mSchemeBaseLine = mCircleRadius - metrics.descent + (metrics.bottom - metrics.top) / 2 + dipToPx(getContext(), 1);

        setLayerType(View.LAYER_TYPE_SOFTWARE, mSelectedPaint);
        setLayerType(View.LAYER_TYPE_SOFTWARE, mSchemeBasicPaint);
    }

    @Override
    protected void onPreviewHook() {
        // If the density matches none of the cases, the text size stays 20 dp and the padding and
        // ratio fields keep their earlier values.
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
                actionPadding = dipToPx(getContext(), 10);
                actionIconRatioSize = 0.5f;
                break;

            case XHDPI:
                textSize = dipToPx(getContext(), 15);
                radiusPadding = dipToPx(getContext(), 3);
                actionPadding = dipToPx(getContext(), 10);
                actionIconRatioSize = 0.75f;
                break;

            case XXHDPI:
                textSize = dipToPx(getContext(), 15);
                radiusPadding = dipToPx(getContext(), 3);
                actionPadding = dipToPx(getContext(), 7.5f);
                actionIconRatioSize = 1f;
                break;

            case XXXHDPI:
                textSize = dipToPx(getContext(), 15);
                radiusPadding = dipToPx(getContext(), 3);
                actionPadding = dipToPx(getContext(), 7.5f);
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
        // Solar-term text follows the library's lunar text size rather than the density table.
        mSolarTermTextPaint.setTextSize(mCurMonthLunarTextPaint.getTextSize());
        // The integer division runs before the multiply; a 100 px cell gives 100 / 11 = 9, then 9
        // * 4.3 = 38.7, truncated to 38.
        mRadius = (int) (Math.min(mItemWidth, mItemHeight) / 11 * 4.3);
    }



    @Override
    protected boolean onDrawSelected(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme) {
        // cy sits radiusPadding above the cell middle, the same point onDrawText uses for the
        // current-day circle, so the two circles land in the same place.
        final int cx = x + mItemWidth / 2;
        final int cy = y - radiusPadding + mItemHeight / 2;
        canvas.drawCircle(cx, cy, mRadius, mSelectedPaint);

        // Reports that the selection background was drawn.
        return true;
    }

    @Override
    protected void onDrawScheme(Canvas canvas, Calendar calendar, int x, int y) {
        if (isSelected(calendar)) {
            mPointPaint.setColor(Color.WHITE);
        } else {
            mPointPaint.setColor(Color.GRAY);
        }
    }

    @Override
    protected void onDrawText(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme, boolean isSelected) {
        int cx = x + mItemWidth / 2;
        int cy = mItemHeight / 2 + y;
        // Raises the day number by a sixth of the cell height relative to the library's text
        // baseline.
        int top = y - mItemHeight / 6;

        // Skipped for a selected today, whose circle onDrawSelected already drew. It is painted
        // first so the icon and number end up on top.
        if (calendar.isCurrentDay() && !isSelected) {
            canvas.drawCircle(cx, cy - radiusPadding, mRadius, mCurrentDayPaint);
        }

        if(hasScheme){
            // A new paint and a freshly decoded and scaled bitmap are made for each scheme cell on
            // every draw.
            Paint mSchemePaint = new Paint();
            mSchemePaint.setAntiAlias(true);
            mSchemePaint.setFilterBitmap(true);
            mSchemePaint.setDither(true);
            int res_id = DieselistApplication.getIconResourceFromAction(calendar.getScheme());
            Bitmap bmSchemeSource = BitmapFactory.decodeResource(getContext().getResources(), res_id);
            // The base icon is 50 by 50 pixels times actionIconRatioSize; at 0.75 that is 37.5,
            // truncated to 37.
            int schemeWidth = (int) (50 * actionIconRatioSize);
            int schemeHeight = (int) (50 * actionIconRatioSize);

            // Vector drawables cannot be decoded directly
            if (bmSchemeSource == null) {
                bmSchemeSource = DieselistApplication.drawableToBitmap(ContextCompat.getDrawable(getContext(), res_id));
            }

            // Crush icons are widened to 65 and archived-folder icons narrowed to 44 before
            // scaling, with the height unchanged; at ratio 0.5 a Crush icon is 32 by 25.
            if (calendar.getScheme().equals(ActionViewHolder.ActionType.Crush.getValue())){
                schemeWidth = (int) (65 * actionIconRatioSize);
            }
            else if (calendar.getScheme().equals(ActionViewHolder.ActionType.FolderArchived.getValue())){
                schemeWidth = (int) (44 * actionIconRatioSize);
            }

            Bitmap bmSchemeFinal = Bitmap.createScaledBitmap(bmSchemeSource, schemeWidth, schemeHeight, true);

            // The icon is centred on cx. Its top sits mPadding minus actionPadding plus its own
            // height below the cell's y.
            canvas.drawBitmap(bmSchemeFinal, cx - (bmSchemeFinal.getWidth() / 2), y - actionPadding +mPadding + bmSchemeFinal.getHeight(), mSchemePaint);
        }

        // Text colours are set again on every call, so each cell starts from the same colours.
        mCurMonthTextPaint.setColor(0xff333333);
        mCurMonthLunarTextPaint.setColor(0xffcfcfcf);
        mSchemeTextPaint.setColor(0xff333333);
        mSchemeLunarTextPaint.setColor(0xffcfcfcf);
        mOtherMonthTextPaint.setColor(0xffe1e1e1);
        mOtherMonthLunarTextPaint.setColor(0xffe1e1e1);

        // Selected days use the select paint. Scheme days use the scheme paint only in the current
        // month. Other days use the current-month paint when today, or when in the current month
        // and in range; otherwise they use the other-month paint.
        if (isSelected) {
            canvas.drawText(String.valueOf(calendar.getDay()),
                    cx,
                    mTextBaseLine + top,
                    mSelectTextPaint);
        } else if (hasScheme) {
            canvas.drawText(String.valueOf(calendar.getDay()), cx, mTextBaseLine + top,
                    calendar.isCurrentMonth() ? mSchemeTextPaint : mOtherMonthTextPaint);
        } else {
            canvas.drawText(String.valueOf(calendar.getDay()), cx,mTextBaseLine + top,
                    calendar.isCurrentDay() ? mCurMonthTextPaint :
                            calendar.isCurrentMonth() && isInRange(calendar) ? mCurMonthTextPaint : mOtherMonthTextPaint);
        }
    }

    /**
     * dp 转 px
     *
     * @param context context
     * @param dpValue dp
     * @return px value
     */
    public static int dipToPx(Context context, float dpValue) {
        // Rounds to the nearest pixel; for example 7 dp at density 1.5 gives 10.5 + 0.5 = 11.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }




}
