/*
 * A ScrollView that hands ratio, size-change, measuring and layout-request handling to a
 * SmartViewExtension delegate, reports scroll offsets to one optional listener, and can ignore
 * touches so the user cannot scroll it. Measuring runs through the delegate, which can call back
 * onSuperMeasure or setSelfMeasuredDimension. The delegate is created lazily because requestLayout
 * can run before this class's constructor body.
 */
package com.evnerel.dieselist.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.smartnsoft.droid4me.widget.OnSizeChangedListener;
import com.smartnsoft.droid4me.widget.SmartViewExtension;

public final class SmartScrollView extends ScrollView implements SmartViewExtension<SmartScrollView> {
  protected int maxWidth = Integer.MAX_VALUE;
  protected int maxHeight = Integer.MAX_VALUE;

  private SmartViewExtension.ViewExtensionDelegate<SmartScrollView> viewExtensionDelegate;
  /**
   * Holds at most one listener; each call to setOnScrollChangedListenner replaces it, and null
   * stops notifications.
   */
  public OnScrollChangedListener onScrollChangedListener;
  /**
   * Starts true, so the view scrolls normally until setScrollEnabled(false) is called.
   */
  private boolean isScrollEnabled = true;

  public SmartScrollView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    // Creates the delegate only if an earlier requestLayout call has not already done so.
    this.initializeViewExtensionDelegateIfNecessary();
  }

  public void setOnScrollChangedListenner(OnScrollChangedListener onScrollChangedListener) {
    this.onScrollChangedListener = onScrollChangedListener;
  }

  public SmartScrollView(Context context) {
    this(context, null);
  }

  public SmartScrollView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public interface OnScrollChangedListener {
    void onScrollChanged(int l, int t, int oldl, int oldt);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final float getRatio() {
    // This and the other forwarding methods assume the delegate exists, which the constructor
    // guarantees once it returns.
    return this.viewExtensionDelegate.getRatio();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final void setRatio(float ratio) {
    this.viewExtensionDelegate.setRatio(ratio);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final OnSizeChangedListener<SmartScrollView> getOnSizeChangedListener() {
    return this.viewExtensionDelegate.getOnSizeChangedListener();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final void setOnSizeChangedListener(OnSizeChangedListener<SmartScrollView> onSizeChangedListener) {
    this.viewExtensionDelegate.setOnSizeChangedListener(onSizeChangedListener);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final boolean isRequestLayoutDisabled() {
    return this.viewExtensionDelegate.isRequestLayoutDisabled();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final void setRequestLayoutDisabled(boolean isRequestLayoutDisabled) {
    this.viewExtensionDelegate.setRequestLayoutDisabled(isRequestLayoutDisabled);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @SuppressLint("WrongCall")
  public void onSuperMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Gives the delegate a way to run ScrollView's own measuring; the lint suppression covers
    // calling onMeasure outside the framework.
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final void setSelfMeasuredDimension(int measuredWidth, int measuredHeight) {
    this.setMeasuredDimension(measuredWidth, measuredHeight);
  }

  @Override
  public void requestLayout() {
    // Needed because the ScrollView constructor may call requestLayout before the delegate would
    // otherwise exist.
    this.initializeViewExtensionDelegateIfNecessary();
    // While disabled, layout requests are dropped rather than queued, so nothing is laid out again
    // until a later request arrives after re-enabling.
    if (this.viewExtensionDelegate.isRequestLayoutDisabled() == true) {
      return;
    }
    super.requestLayout();
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // The superclass runs first, so the delegate sees the view's new size already applied.
    this.viewExtensionDelegate.onSizeChanged(this, w, h, oldw, oldh);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Does not call super; ScrollView's measuring happens only if the delegate calls
    // onSuperMeasure.
    this.viewExtensionDelegate.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  @Override
  protected void onScrollChanged(int l, int t, int oldl, int oldt) {
    // The listener gets the new offsets (l, t) and the previous ones (oldl, oldt) before the
    // superclass handles the change.
    if (onScrollChangedListener != null) {
      onScrollChangedListener.onScrollChanged(l, t, oldl, oldt);
    }
    super.onScrollChanged(l, t, oldl, oldt);
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    // Returning false while disabled means drags are neither consumed nor intercepted, so child
    // views still get their touches.
    if (isScrollEnabled) {
      return super.onTouchEvent(ev);
    }
    return false;
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    if (isScrollEnabled) {
      return super.onInterceptTouchEvent(ev);
    }
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final void setMaxWidth(int maxWidth) {
    this.maxWidth = maxWidth;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final void setMaxHeight(int maxHeight) {
    this.maxHeight = maxHeight;
  }

  /**
   * Allows to reduce the risk of {@code NullPointerException} as the {@code viewExtensionDelegate} may be requested before the constructor of this class has finished running.
   */
  private void initializeViewExtensionDelegateIfNecessary() {
    if (this.viewExtensionDelegate == null) {
      // Runs at most once per view; later calls see the delegate already set.
      this.viewExtensionDelegate = new SmartViewExtension.ViewExtensionDelegate<>(this);
    }
  }

  public void setScrollEnabled(boolean scrollEnabled) {
    // Takes effect from the next touch event; the current scroll position is left unchanged.
    isScrollEnabled = scrollEnabled;
  }
}
