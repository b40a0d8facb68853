// Stand-in for droid4me's SmartRelativeLayout (the library is not served): a RelativeLayout with the SmartViewExtension features.
package com.smartnsoft.droid4me.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SmartRelativeLayout
    extends RelativeLayout
    implements SmartViewExtension<SmartRelativeLayout>
{

  private SmartViewExtension.ViewExtensionDelegate<SmartRelativeLayout> viewExtensionDelegate;

  protected int maxWidth = Integer.MAX_VALUE;

  protected int maxHeight = Integer.MAX_VALUE;

  public SmartRelativeLayout(Context context)
  {
    this(context, null);
  }

  public SmartRelativeLayout(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }

  public SmartRelativeLayout(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    initializeViewExtensionDelegateIfNecessary();
  }

  @Override
  public final float getRatio()
  {
    return viewExtensionDelegate.getRatio();
  }

  @Override
  public final void setRatio(float ratio)
  {
    viewExtensionDelegate.setRatio(ratio);
  }

  @Override
  public final OnSizeChangedListener<SmartRelativeLayout> getOnSizeChangedListener()
  {
    return viewExtensionDelegate.getOnSizeChangedListener();
  }

  @Override
  public final void setOnSizeChangedListener(OnSizeChangedListener<SmartRelativeLayout> onSizeChangedListener)
  {
    viewExtensionDelegate.setOnSizeChangedListener(onSizeChangedListener);
  }

  @Override
  public final boolean isRequestLayoutDisabled()
  {
    return viewExtensionDelegate.isRequestLayoutDisabled();
  }

  @Override
  public final void setRequestLayoutDisabled(boolean isRequestLayoutDisabled)
  {
    viewExtensionDelegate.setRequestLayoutDisabled(isRequestLayoutDisabled);
  }

  @Override
  @SuppressLint("WrongCall")
  public void onSuperMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  @Override
  public final void setSelfMeasuredDimension(int measuredWidth, int measuredHeight)
  {
    setMeasuredDimension(measuredWidth, measuredHeight);
  }

  @Override
  public final void setMaxWidth(int maxWidth)
  {
    this.maxWidth = maxWidth;
    requestLayout();
  }

  @Override
  public final void setMaxHeight(int maxHeight)
  {
    this.maxHeight = maxHeight;
    requestLayout();
  }

  @Override
  public void requestLayout()
  {
    // The parent constructor may call this before the delegate exists.
    initializeViewExtensionDelegateIfNecessary();
    if (viewExtensionDelegate.isRequestLayoutDisabled() == true)
    {
      return;
    }
    super.requestLayout();
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh)
  {
    super.onSizeChanged(w, h, oldw, oldh);
    viewExtensionDelegate.onSizeChanged(this, w, h, oldw, oldh);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    viewExtensionDelegate.onMeasure(limit(widthMeasureSpec, maxWidth), limit(heightMeasureSpec, maxHeight));
  }

  static int limit(int measureSpec, int max)
  {
    final int mode = MeasureSpec.getMode(measureSpec);
    final int size = MeasureSpec.getSize(measureSpec);
    if (max == Integer.MAX_VALUE || (mode != MeasureSpec.UNSPECIFIED && size <= max))
    {
      return measureSpec;
    }
    return MeasureSpec.makeMeasureSpec(max, mode == MeasureSpec.EXACTLY ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
  }

  private void initializeViewExtensionDelegateIfNecessary()
  {
    if (viewExtensionDelegate == null)
    {
      viewExtensionDelegate = new SmartViewExtension.ViewExtensionDelegate<>(this);
    }
  }

}
