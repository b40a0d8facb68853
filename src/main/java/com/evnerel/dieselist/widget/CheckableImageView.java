/*
 * An ImageView that holds a checked flag, flips it on every touch release, and exposes it as the
 * android state_checked drawable state so that state-list drawables react. setChecked and toggle
 * refresh the drawable state, which calls onCreateDrawableState to append the flag.
 */
package com.evnerel.dieselist.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Checkable;
import android.widget.ImageView;

public class CheckableImageView extends ImageView implements Checkable {

  private boolean mChecked;
  /**
   * A single-entry state array, merged into the drawable state whenever the view is checked.
   */
  private static final int[] CheckedStateSet = {
    android.R.attr.state_checked
  };

  public CheckableImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    this.mChecked = false;
  }

  public CheckableImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.mChecked = false;
  }

  public CheckableImageView(Context context) {
    super(context);
    this.mChecked = false;
  }

  @Override
  public boolean isChecked() {
    return mChecked;
  }

  @Override
  public void setChecked(boolean aChecked) {
    mChecked = aChecked;
    refreshDrawableState();
  }

  @Override
  public void toggle() {
    mChecked = !mChecked;
    refreshDrawableState();
  }

  @Override
  public int[] onCreateDrawableState(int extraSpace) {
    // Asks for one extra slot so mergeDrawableStates has room for state_checked.
    int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
    if (isChecked()) {
      mergeDrawableStates(drawableState, CheckedStateSet);
    }
    return drawableState;
  }

  // Toggles the checked state on touch release.
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Any ACTION_UP toggles, even one ending outside the view. The toggle happens before super
    // handles the release, so a click listener already sees the new state.
    if (event.getAction() == MotionEvent.ACTION_UP) {
      toggle();
    }
    return super.onTouchEvent(event);
  }
}
