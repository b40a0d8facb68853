// Stand-in for Play services GCM's GcmListenerService (the library is not served): only what the app calls.
// GCM can't reach the app here, so nothing calls these callbacks but the app itself.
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
  public IBinder onBind(Intent intent)
  {
    return null;
  }

}
