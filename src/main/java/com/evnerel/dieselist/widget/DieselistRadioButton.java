/*
 * A RadioButton that draws extra content over its normal rendering: one or two lines of text near
 * the bottom, styled by the checked state, or, when no text is set, a drawable scaled to fit a
 * square box. Values come from the dieselistRadioButton attributes or from the setters, which
 * trigger a redraw. Typefaces come from the application's typeface manager, and the colour from
 * the watermelon resource when checked.
 */
package com.evnerel.dieselist.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RadioButton;

import androidx.core.content.ContextCompat;

import com.evnerel.dieselist.DieselistApplication;
import com.evnerel.dieselist.R;

public class DieselistRadioButton extends  RadioButton
{
    private String textCentered;

    /**
     * Pixel size of the centred text; -1 when the attribute is absent.
     */
    private int textCenteredSize;

    private int drawableCenter;

    /**
     * Side of the square box, in pixels, for the drawable; -1 selects 100.
     */
    private int drawableSize;

    private Paint paint = new Paint();

    /**
     * Fields keep their defaults here (null text, id 0), so onDraw adds nothing until a setter is
     * called.
     */
    public DieselistRadioButton(Context context)
    {
        super(context);
    }

    public DieselistRadioButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // The same attributes as DieselistCheckBox, plus the size of the centred text. Absent
        // values become -1.
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.dieselistRadioButton);
        textCentered = arr.getString(R.styleable.dieselistRadioButton_textCentered);
        drawableCenter = arr.getResourceId(R.styleable.dieselistRadioButton_drawableCenter, -1);
        drawableSize = arr.getDimensionPixelSize(R.styleable.dieselistRadioButton_drawableCenterSize, -1);
        textCenteredSize = arr.getDimensionPixelSize(R.styleable.dieselistRadioButton_textCenteredSize, -1);
    }

    public void setTextCentered(String textCentered)
    {
        this.textCentered = textCentered;
        invalidate();
    }

    public void setDrawableCenter(int centered)
    {
        this.drawableCenter = centered;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if(textCentered != null)
        {
            // Checked buttons get the watermelon colour and bold typeface; unchecked ones get
            // white and the regular typeface.
            paint.setColor(isChecked() ? ContextCompat.getColor(getContext(), R.color.watermelon) : Color.WHITE);
            paint.setTypeface(isChecked() ? DieselistApplication.getTypefaceManager().getTypeface(getContext(), DieselistApplication.Typefaces.RobotoBold) : DieselistApplication.getTypefaceManager().getTypeface(getContext(), DieselistApplication.Typefaces.RobotoRegular));
            paint.setAntiAlias(true);
            paint.setTextSize(textCenteredSize);

            Rect bounds = new Rect();
            // Exactly two lines are both drawn; any other count draws only the first line, at the
            // single-line position.
            String[] texts = textCentered.split("\n");
            // Worked example, height 120 and bottom padding 20: two lines put baselines at
            // 120-40-10 = 70 and 120-40 = 80; one line sits at 120-0-10 = 110.
            int yDelta = texts.length == 2 ? 40 : 0;

            float textWidth = paint.measureText(texts[0]);
            paint.getTextBounds(texts[0], 0, texts[0].length(), bounds);

            canvas.drawText(texts[0], (getMeasuredWidth() / 2) - (textWidth / 2f), getHeight() - yDelta - (getPaddingBottom()/2) , paint);
            if(texts.length == 2)
            {
                float textWidth2 = paint.measureText(texts[1]);
                paint.getTextBounds(texts[1], 0, texts[1].length(), bounds);
                canvas.drawText(texts[1], (getMeasuredWidth() / 2) - (textWidth2 / 2f), getHeight() - yDelta , paint);
            }
        }
        else if(drawableCenter != -1 && drawableCenter != 0)
        {
            // Both -1 and 0 mean no drawable in this class. Any other value is loaded as a resource id.
            Drawable drawable;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                drawable = getResources().getDrawable(drawableCenter, null);
            else
                drawable = getResources().getDrawable(drawableCenter);

            int width = drawable.getIntrinsicWidth();
            int height = drawable.getIntrinsicHeight();

            // Without the drawableCenterSize attribute the box is 100 by 100 pixels.
            int desiredWidth = drawableSize == -1 ? 100 : drawableSize;
            int desiredHeight = drawableSize == -1 ? 100 : drawableSize;

            // Fits the width first, keeping the ratio, e.g. 200x100 with limit 100 becomes 100x50.
            if(width > desiredWidth)
            {
                height = desiredWidth * height / width;
                width = desiredWidth;
            }

            // The height limit rescales from the intrinsic size
            if(height > desiredHeight)
            {
                // Example: intrinsic 100x300 with limit 100 gives 33 wide by 100 high.
                width = drawable.getIntrinsicWidth() * desiredHeight / drawable.getIntrinsicHeight();
                height = desiredHeight;
            }

            // Centred on the canvas; odd sizes lose a pixel to integer halving.
            drawable.setBounds(canvas.getWidth() / 2 - width / 2, canvas.getHeight() / 2 - height / 2, canvas.getWidth() / 2 + width / 2, canvas.getHeight() / 2 + height / 2);
            drawable.draw(canvas);
        }
    }
}
