// Stand-in for droid4me's SmartViewExtension (the library is not served): the contract of the "smart" views and the
// delegate that implements it.
package com.smartnsoft.droid4me.widget;

import android.view.View;

/**
 * A view with a fixed height/width ratio, a size-change listener and the ability to ignore layout requests.
 */
public interface SmartViewExtension<ViewClass extends View>
{

  /**
   * @return the height/width ratio; 0 or less means none
   */
  float getRatio();

  void setRatio(float ratio);

  OnSizeChangedListener<ViewClass> getOnSizeChangedListener();

  void setOnSizeChangedListener(OnSizeChangedListener<ViewClass> onSizeChangedListener);

  boolean isRequestLayoutDisabled();

  void setRequestLayoutDisabled(boolean isRequestLayoutDisabled);

  /**
   * Runs the measure of the view's parent class.
   */
  void onSuperMeasure(int widthMeasureSpec, int heightMeasureSpec);

  void setSelfMeasuredDimension(int measuredWidth, int measuredHeight);

  void setMaxWidth(int maxWidth);

  void setMaxHeight(int maxHeight);

  /**
   * Holds the state of a {@link SmartViewExtension} view and does its work: the view forwards its
   * {@code onSizeChanged()} and {@code onMeasure()} calls here.
   */
  class ViewExtensionDelegate<ViewClass extends View & SmartViewExtension<ViewClass>>
  {

    private final ViewClass view;

    private float ratio;

    private OnSizeChangedListener<ViewClass> onSizeChangedListener;

    private boolean isRequestLayoutDisabled;

    public ViewExtensionDelegate(ViewClass view)
    {
      this.view = view;
    }

    public float getRatio()
    {
      return ratio;
    }

    /**
     * Takes effect at the next layout.
     */
    public void setRatio(float ratio)
    {
      if (this.ratio != ratio)
      {
        this.ratio = ratio;
        view.requestLayout();
      }
    }

    public OnSizeChangedListener<ViewClass> getOnSizeChangedListener()
    {
      return onSizeChangedListener;
    }

    public void setOnSizeChangedListener(OnSizeChangedListener<ViewClass> onSizeChangedListener)
    {
      this.onSizeChangedListener = onSizeChangedListener;
    }

    public boolean isRequestLayoutDisabled()
    {
      return isRequestLayoutDisabled;
    }

    public void setRequestLayoutDisabled(boolean isRequestLayoutDisabled)
    {
      this.isRequestLayoutDisabled = isRequestLayoutDisabled;
    }

    public void onSizeChanged(ViewClass view, int newWidth, int newHeight, int oldWidth, int oldHeight)
    {
      if (onSizeChangedListener != null)
      {
        onSizeChangedListener.onSizeChanged(view, newWidth, newHeight, oldWidth, oldHeight);
      }
    }

    /**
     * Measures through the parent class; with a ratio, the height is then forced to the measured width times the ratio.
     */
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
      view.onSuperMeasure(widthMeasureSpec, heightMeasureSpec);
      if (ratio > 0)
      {
        final int width = view.getMeasuredWidth();
        final int height = Math.round(width * ratio);
        view.onSuperMeasure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        if (view.getMeasuredWidth() != width || view.getMeasuredHeight() != height)
        {
          view.setSelfMeasuredDimension(width, height);
        }
      }
    }

  }

}
