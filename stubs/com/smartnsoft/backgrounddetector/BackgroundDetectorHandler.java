// Stand-in for Smart&Soft's backgrounddetector BackgroundDetectorHandler (the library is not served).
package com.smartnsoft.backgrounddetector;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Receives the activity visibility events on the main thread and hands them to its {@link BackgroundDetectorCallback},
 * which tells when the application goes to the background or comes back to the foreground.
 */
public class BackgroundDetectorHandler
    extends Handler
{

  /**
   * Told about the application visibility changes, on the main thread.
   */
  public interface OnVisibilityChangedListener
  {

    void onAppGoesToBackground(Context context);

    void onAppGoesToForeground(Context context);

  }

  static final int ACTIVITY_VISIBLE = 1;

  static final int ACTIVITY_HIDDEN = 2;

  static final int CHECK_BACKGROUND = 3;

  public BackgroundDetectorHandler(BackgroundDetectorCallback callback)
  {
    super(Looper.getMainLooper(), callback);
  }

  /**
   * To be called when an activity becomes visible.
   */
  public void onActivityResumed(Context context)
  {
    sendMessage(obtainMessage(ACTIVITY_VISIBLE, context));
  }

  /**
   * To be called when an activity stops being visible.
   */
  public void onActivityPaused(Context context)
  {
    sendMessage(obtainMessage(ACTIVITY_HIDDEN, context));
  }

}
