// Stand-in for droid4me's ConnectivityListener (the library is not served): only what the app calls.
package com.smartnsoft.droid4me.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Follows the network connectivity of the device: when it changes, {@link #notifyServices(boolean)} is invoked, then
 * {@link #updateActivity(Smarted)} for the resumed activity. As an interceptor, it keeps track of the resumed activity and updates it when it
 * resumes.
 */
public abstract class ConnectivityListener
    implements ActivityController.Interceptor
{

  private final Context context;

  private boolean hasConnectivity;

  private Activity resumedActivity;

  public ConnectivityListener(Context context)
  {
    this.context = context.getApplicationContext();
    hasConnectivity = computeConnectivity();
    final BroadcastReceiver receiver = new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        final boolean connected = computeConnectivity();
        if (connected != hasConnectivity)
        {
          hasConnectivity = connected;
          if (log.isInfoEnabled())
          {
            log.info("The network connectivity is now " + (connected == true ? "on" : "off"));
          }
          notifyServices(connected);
          if (resumedActivity instanceof Smarted)
          {
            updateActivity((Smarted<?>) resumedActivity);
          }
        }
      }
    };
    final IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
    {
      this.context.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }
    else
    {
      this.context.registerReceiver(receiver, intentFilter);
    }
  }

  /**
   * @return whether the device had a network connection when it was last checked
   */
  public boolean hasConnectivity()
  {
    return hasConnectivity;
  }

  /**
   * Invoked when the network connectivity changes.
   */
  protected abstract void notifyServices(boolean hasConnectivity);

  /**
   * Invoked for the resumed activity when the network connectivity changes, and for every activity when it resumes.
   */
  protected abstract void updateActivity(Smarted<?> smartable);

  @Override
  public void onLifeCycleEvent(Activity activity, Object component, InterceptorEvent event)
  {
    if (component != null)
    {
      return;
    }
    if (event == InterceptorEvent.onResume)
    {
      resumedActivity = activity;
      if (activity instanceof Smarted)
      {
        updateActivity((Smarted<?>) activity);
      }
    }
    else if (event == InterceptorEvent.onPause && resumedActivity == activity)
    {
      resumedActivity = null;
    }
  }

  @SuppressWarnings("deprecation")
  private boolean computeConnectivity()
  {
    final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    final NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
    return networkInfo != null && networkInfo.isConnected();
  }

}
