/*
 * A LinearLayout that acts as a checkable row: it holds a checked flag, flips it on every touch
 * release, and reports it as the android state_checked drawable state. toggle and setChecked
 * refresh the drawable state so a state-list background redraws.
 */
package com.evnerel.dieselist.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Checkable;
import android.widget.LinearLayout;

public class CheckableLinearLayout extends LinearLayout implements Checkable {
  private static final int[] CheckedStateSet = {
    android.R.attr.state_checked
  };
  private boolean mChecked;

  public CheckableLinearLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.mChecked = false;
  }

  public CheckableLinearLayout(Context context) {
    super(context);
    this.mChecked = false;
  }

  public CheckableLinearLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    this.mChecked = false;
  }

  @Override
  public boolean isChecked() {
    return this.mChecked;
  }

  @Override
  public void setChecked(boolean aChecked) {
    this.mChecked = aChecked;
    refreshDrawableState();
  }

  @Override
  public void toggle() {
    this.mChecked = !this.mChecked;
    refreshDrawableState();
  }

  @Override
  protected int[] onCreateDrawableState(int extraSpace) {
    // The extra slot reserves room for state_checked, which is merged only while the row is
    // checked.
    int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
    if (isChecked()) mergeDrawableStates(drawableState, CheckedStateSet);
    return drawableState;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // The toggle runs before super, so a click listener fired from this release sees the new
    // state; every ACTION_UP counts, even one that ends outside the row.
    if (event.getAction() == MotionEvent.ACTION_UP) {
      toggle();
    }
    return super.onTouchEvent(event);
  }
}
