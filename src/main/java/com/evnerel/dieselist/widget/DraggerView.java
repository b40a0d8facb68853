/*
 * A subclass of the library's DraggerView that, right after each constructor, uses reflection to
 * set the superclass's private field named singleton to null. If the field is missing or cannot be
 * written, the stack trace is printed and construction still completes.
 */
package com.evnerel.dieselist.widget;

import android.content.Context;
import android.util.AttributeSet;

import java.lang.reflect.Field;

public class DraggerView extends com.github.ppamorim.dragger.DraggerView
{
  public DraggerView(Context context)
  {
    super(context);
    clearSingleton();
  }

  public DraggerView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    clearSingleton();
  }

  public DraggerView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    clearSingleton();
  }

  private void clearSingleton()
  {
    try
    {
      Field fSingleton = com.github.ppamorim.dragger.DraggerView.class.getDeclaredField("singleton");
      // The field is private in the superclass, so access checks must be lifted before it can be
      // written.
      fSingleton.setAccessible(true);
      fSingleton.set(this, null);
    }
    catch (NoSuchFieldException e)
    {
      e.printStackTrace();
    }
    catch (IllegalAccessException e)
    {
      e.printStackTrace();
    }
  }
}
