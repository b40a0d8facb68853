/*
 * A text view that, after the normal draw, paints each laid-out line of its text a second time in
 * the current text colour. For every line, the Layout supplies its character range, left edge and
 * baseline, and these are shifted by the total padding to land on the text super drew.
 */
package com.evnerel.dieselist.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

public class DieseTextView extends androidx.appcompat.widget.AppCompatTextView
{

  public DieseTextView(Context context)
  {
    super(context);
  }

  public DieseTextView(Context context, @Nullable AttributeSet attrs)
  {
    super(context, attrs);
  }

  public DieseTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);
  }

  @Override
  protected void onDraw(Canvas canvas)
  {
    Paint textPaint = getPaint();
    textPaint.getColor();
    super.onDraw(canvas);
    // The current text colour depends on the drawable state, so the second pass follows pressed or
    // disabled colours.
    textPaint.setColor(getCurrentTextColor());
    Layout textViewLayout = getLayout();
    String text = getText().toString();

    for (int line = 0; line < textViewLayout.getLineCount(); ++line) {
      // Each line's start and end offsets from the Layout cut that line's characters out of the
      // full text.
      String lineString = text.substring(textViewLayout.getLineStart(line), textViewLayout.getLineEnd(line));
      float x = textViewLayout.getLineLeft(line);
      int y = textViewLayout.getLineBaseline(line);
      // Layout coordinates are relative to the text area, so total padding, which includes any
      // compound drawables, is added.
      canvas.drawText(lineString, x + getTotalPaddingLeft(), y + getTotalPaddingTop(), getPaint());
    }
  }
}
