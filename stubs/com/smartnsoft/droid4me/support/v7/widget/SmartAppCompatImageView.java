// Stand-in for droid4me's SmartAppCompatImageView (the library is not served): an AppCompatImageView with the SmartViewExtension features.
package com.smartnsoft.droid4me.support.v7.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.smartnsoft.droid4me.widget.OnSizeChangedListener;
import com.smartnsoft.droid4me.widget.SmartViewExtension;

/**
 * {@link #setMaxWidth(int)} and {@link #setMaxHeight(int)} are ImageView's own, honoured with adjustViewBounds.
 */
public class SmartAppCompatImageView
    extends AppCompatImageView
    implements SmartViewExtension<SmartAppCompatImageView>
{

  private SmartViewExtension.ViewExtensionDelegate<SmartAppCompatImageView> viewExtensionDelegate;

  public SmartAppCompatImageView(Context context)
  {
    this(context, null);
  }

  public SmartAppCompatImageView(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }

  public SmartAppCompatImageView(Context context, AttributeSet attrs, int defStyle)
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
  public final OnSizeChangedListener<SmartAppCompatImageView> getOnSizeChangedListener()
  {
    return viewExtensionDelegate.getOnSizeChangedListener();
  }

  @Override
  public final void setOnSizeChangedListener(OnSizeChangedListener<SmartAppCompatImageView> onSizeChangedListener)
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
    viewExtensionDelegate.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  private void initializeViewExtensionDelegateIfNecessary()
  {
    if (viewExtensionDelegate == null)
    {
      viewExtensionDelegate = new SmartViewExtension.ViewExtensionDelegate<>(this);
    }
  }

}
