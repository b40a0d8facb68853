// Stand-in for Play services GCM's GcmListenerService (the library is not served): only what the app calls.
// The host's part: a RECEIVE intent delivered to the service, as Play services delivers a GCM message, is handed to
// onMessageReceived with its sender ("from") and its extras on a worker thread, then the service stops itself.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService
    extends Service
{

  public void onMessageReceived(String from, Bundle data)
  {
  }

  public void onDeletedMessages()
  {
  }

  public void onMessageSent(String messageId)
  {
  }

  public void onSendError(String messageId, String error)
  {
  }

  @Override
  public int onStartCommand(final Intent intent, int flags, final int startId)
  {
    // Every RECEIVE intent goes to onMessageReceived here, unlike Play services GCM, which routes
    // deleted-message and send events by message type to the other callbacks.
    if (intent != null && "com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction()))
    {
      final Bundle data = intent.getExtras() == null ? new Bundle() : intent.getExtras();
      final String from = data.getString("from");
      data.remove("from");
      new Thread(() -> {
        try
        {
          onMessageReceived(from, data);
        }
        finally
        {
          stopSelf(startId);
        }
      }).start();
      return START_NOT_STICKY;
    }
    stopSelf(startId);
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    return null;
  }

}
