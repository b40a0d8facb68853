// Stand-in for droid4me's LocalBroadcastManager (the library is not served): only what the app calls.
package com.smartnsoft.droid4me.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * In-process broadcasts, delegated to the AndroidX {@link androidx.localbroadcastmanager.content.LocalBroadcastManager}, so that every
 * sender and listener of the process share the same bus.
 */
public final class LocalBroadcastManager
{

  private final androidx.localbroadcastmanager.content.LocalBroadcastManager delegate;

  private LocalBroadcastManager(Context context)
  {
    delegate = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context);
  }

  public static LocalBroadcastManager getInstance(Context context)
  {
    return new LocalBroadcastManager(context);
  }

  public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter)
  {
    delegate.registerReceiver(receiver, filter);
  }

  public void unregisterReceiver(BroadcastReceiver receiver)
  {
    delegate.unregisterReceiver(receiver);
  }

  public boolean sendBroadcast(Intent intent)
  {
    return delegate.sendBroadcast(intent);
  }

}
