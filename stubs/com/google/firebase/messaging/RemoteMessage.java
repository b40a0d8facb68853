// Stand-in for Firebase Messaging's RemoteMessage (the library is not served): only what the app calls.
// A data message, as handed over by FirebaseMessagingService.deliver.
package com.google.firebase.messaging;

import android.content.Intent;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage
{

  private final Map<String, String> data;

  RemoteMessage(Map<String, String> data)
  {
    this.data = Collections.unmodifiableMap(new HashMap<>(data));
  }

  @NonNull
  public Map<String, String> getData()
  {
    return data;
  }

  /** An intent holding the data entries as string extras. */
  @NonNull
  public Intent toIntent()
  {
    final Intent intent = new Intent();
    for (Map.Entry<String, String> entry : data.entrySet())
    {
      intent.putExtra(entry.getKey(), entry.getValue());
    }
    return intent;
  }

}
