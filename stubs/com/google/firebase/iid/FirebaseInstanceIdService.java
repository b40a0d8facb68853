// Stand-in for Firebase's FirebaseInstanceIdService (see FirebaseInstanceId): the service that hears of a refreshed
// token; only what the app overrides.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService
    extends Service
{

  public void onTokenRefresh()
  {
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    return null;
  }

}
