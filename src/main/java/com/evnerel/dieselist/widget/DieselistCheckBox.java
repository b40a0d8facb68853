/*
 * A CheckBox that draws extra content centred over its normal rendering: white text or, when no
 * text is set, a drawable scaled to fit a square box. Values come from the dieselistRadioButton
 * attributes or from the setters, which trigger a redraw. Text wins over the drawable when both
 * are set.
 */
package com.evnerel.dieselist.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.evnerel.dieselist.R;

public class DieselistCheckBox extends CheckBox
{
    /**
     * Text drawn in the centre; null switches drawing to the drawable instead.
     */
    private String textCentered;

    /**
     * Drawable resource id; 0 or -1 means no drawable.
     */
    private int drawableCenter;

    /**
     * Side of the square box, in pixels, that the drawable must fit; -1 selects 100.
     */
    private int drawableSize;

    private Paint paint = new Paint();

    /**
     * The one-argument constructor leaves the fields at null and 0, so nothing extra is drawn
     * until a setter is called.
     */
    public DieselistCheckBox(Context context)
    {
        super(context);
    }

    public DieselistCheckBox(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Attributes are read from the dieselistRadioButton styleable. A value of -1 means the
        // attribute is absent.
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.dieselistRadioButton);
        textCentered = arr.getString(R.styleable.dieselistRadioButton_textCentered);
        drawableCenter = arr.getResourceId(R.styleable.dieselistRadioButton_drawableCenter, -1);
        drawableSize = arr.getDimensionPixelSize(R.styleable.dieselistRadioButton_drawableCenterSize, -1);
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
            paint.setColor(Color.WHITE);
            paint.setAntiAlias(true);
            paint.setTypeface(getTypeface());
            paint.setTextSize(getTextSize());

            float textWidth = paint.measureText(textCentered);
            // The x centres the measured width; adding a third of the text size to half the height
            // drops the baseline so the text sits near the middle, e.g. height 90 and size 30 give
            // a baseline at 45 + 10 = 55.
            canvas.drawText(textCentered, (getWidth() / 2) - (textWidth / 2f), getHeight() / 2 + paint.getTextSize() / 3f, paint);
        }
        else if(drawableCenter != 0 && drawableCenter != -1)
        {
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

            // Shrinks to the width limit while keeping the aspect ratio, e.g. 200x100 with limit
            // 100 becomes 100x50.
            if(width > desiredWidth)
            {
                height = desiredWidth * height / width;
                width = desiredWidth;
            }

            // The height limit rescales from the intrinsic size
            if(height > desiredHeight)
            {
                // Example: intrinsic 100x300 with limit 100 skips the width step, then becomes
                // 100*100/300 = 33 wide and 100 high.
                width = drawable.getIntrinsicWidth() * desiredHeight / drawable.getIntrinsicHeight();
                height = desiredHeight;
            }

            // Bounds are centred on the canvas; halving odd sizes in integers loses a pixel, e.g.
            // width 33 spans centre-16 to centre+16, 32 pixels.
            drawable.setBounds(canvas.getWidth() / 2 - width / 2, canvas.getHeight() / 2 - height / 2, canvas.getWidth() / 2 + width / 2, canvas.getHeight() / 2 + height / 2);
            drawable.draw(canvas);
        }
    }
}
