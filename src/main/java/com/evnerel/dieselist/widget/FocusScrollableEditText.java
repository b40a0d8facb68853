/*
 * An EditText that, from touch-down to touch-up, asks its ancestors not to intercept touch events,
 * so a scrolling parent does not take over the gesture and the text field can scroll its own
 * content.
 */
package com.evnerel.dieselist.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

public class FocusScrollableEditText extends EditText
{
  public FocusScrollableEditText(Context context)
  {
    super(context);
  }

  public FocusScrollableEditText(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public FocusScrollableEditText(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    if (event.getAction() == MotionEvent.ACTION_DOWN)
    {
      // The request is passed up the whole chain of ancestor ViewGroups, not only the direct
      // parent.
      getParent().requestDisallowInterceptTouchEvent(true);
    }
    if (event.getAction() == MotionEvent.ACTION_UP)
    {
      getParent().requestDisallowInterceptTouchEvent(false);
    }
    return super.onTouchEvent(event);
  }

}
