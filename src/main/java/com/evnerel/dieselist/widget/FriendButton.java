/*
 * A PushButton with two independent flags, requested and friend, each exposed as a custom drawable
 * state so a selector can style the button for either, both or neither. Each setter stores its
 * flag and refreshes the drawable state, which Android rebuilds through onCreateDrawableState.
 */
package com.evnerel.dieselist.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.evnerel.dieselist.R;

public class FriendButton extends PushButton
{
  private static final int[] STATE_REQUESTED = new int[]
    {
      R.attr.state_requested
    };

  private boolean isRequested = false;

  public boolean isRequested()
  {
    return isRequested;
  }

  public void setIsRequested(boolean isRequested)
  {
    this.isRequested = isRequested;
    // Drawable state is cached, so without this refresh the selector would keep showing the old
    // look.
    refreshDrawableState();
  }

  private static final int[] STATE_FRIENDS = new int[]
    {
      R.attr.state_friends
    };

  private boolean isFriend = false;

  public boolean isFriend()
  {
    return isFriend;
  }

  public void setIsFriend(boolean isFriend)
  {
    this.isFriend = isFriend;
    refreshDrawableState();
  }

  public FriendButton(Context context)
  {
    super(context);
  }

  public FriendButton(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public FriendButton(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }

  @Override
  protected int[] onCreateDrawableState(int extraSpace)
  {
    // Two extra slots are reserved, one per custom state, so both fit when both flags are set.
    final int[] drawableState = super.onCreateDrawableState(extraSpace + 2);
    if (isRequested)
    {
      mergeDrawableStates(drawableState, FriendButton.STATE_REQUESTED);
    }
    if (isFriend)
    {
      mergeDrawableStates(drawableState, FriendButton.STATE_FRIENDS);
    }
    return drawableState;
  }
}
