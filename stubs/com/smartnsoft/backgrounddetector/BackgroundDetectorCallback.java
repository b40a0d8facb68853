// Stand-in for Smart&Soft's backgrounddetector BackgroundDetectorCallback (the library is not served).
package com.smartnsoft.backgrounddetector;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

/**
 * Counts the visible activities. The application comes to the foreground when the count leaves 0 (including the first
 * time), and goes to the background when the count is still 0 a short delay after reaching it, so that switching
 * between activities or recreating one does not count.
 */
public class BackgroundDetectorCallback
    implements Handler.Callback
{

  private final int backgroundDelayInMilliseconds;

  private final BackgroundDetectorHandler.OnVisibilityChangedListener onVisibilityChangedListener;

  private int visibleActivitiesCount;

  private boolean isInBackground = true;

  public BackgroundDetectorCallback(int backgroundDelayInMilliseconds, BackgroundDetectorHandler.OnVisibilityChangedListener onVisibilityChangedListener)
  {
    this.backgroundDelayInMilliseconds = backgroundDelayInMilliseconds;
    this.onVisibilityChangedListener = onVisibilityChangedListener;
  }

  @Override
  public boolean handleMessage(Message message)
  {
    final Context context = (Context) message.obj;
    switch (message.what)
    {
      case BackgroundDetectorHandler.ACTIVITY_VISIBLE:
        visibleActivitiesCount++;
        if (isInBackground == true)
        {
          isInBackground = false;
          onVisibilityChangedListener.onAppGoesToForeground(context);
        }
        return true;
      case BackgroundDetectorHandler.ACTIVITY_HIDDEN:
        visibleActivitiesCount = Math.max(0, visibleActivitiesCount - 1);
        if (visibleActivitiesCount == 0)
        {
          final Handler handler = message.getTarget();
          handler.sendMessageDelayed(handler.obtainMessage(BackgroundDetectorHandler.CHECK_BACKGROUND, context), backgroundDelayInMilliseconds);
        }
        return true;
      case BackgroundDetectorHandler.CHECK_BACKGROUND:
        if (visibleActivitiesCount == 0 && isInBackground == false)
        {
          isInBackground = true;
          onVisibilityChangedListener.onAppGoesToBackground(context);
        }
        return true;
      default:
        return false;
    }
  }

}
