// Stand-in for Firebase's FirebaseInstanceId (the served library can only get a token from Google's servers through
// Play services, which can't be had here): only what the app calls, plus getHeldToken(), which FCM's server stand-in
// reads. It issues this installation's registration token, a random one kept in the private preferences of the
// default FirebaseApp's context; when it issues one, it hands it to the app's FirebaseMessagingService through
// onNewToken, as FCM does.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.security.SecureRandom;

public final class FirebaseInstanceId
{

  private static final String TOKEN = "token";

  private static final SecureRandom RANDOM = new SecureRandom();

  private static FirebaseInstanceId instance;

  /** One instance per default FirebaseApp, which must have been initialised. */
  @NonNull
  public static synchronized FirebaseInstanceId getInstance()
  {
    final FirebaseApp app = FirebaseApp.getInstance();
    if (instance == null || instance.app != app)
    {
      instance = new FirebaseInstanceId(app);
    }
    return instance;
  }

  private final FirebaseApp app;

  private final SharedPreferences preferences;

  private FirebaseInstanceId(FirebaseApp app)
  {
    this.app = app;
    preferences = app.getApplicationContext().getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
  }

  /** This installation's identity and token. */
  @NonNull
  public Task<InstanceIdResult> getInstanceId()
  {
    final String token = getToken();
    return Tasks.forResult(() -> token);
  }

  /** This installation's token; when it has none, a new one is issued and handed to the app's service. */
  @NonNull
  public String getToken()
  {
    String token;
    final boolean issued;
    synchronized (this)
    {
      token = preferences.getString(TOKEN, null);
      issued = token == null;
      if (issued)
      {
        token = random(8) + ":APA91b" + random(100);
        preferences.edit().putString(TOKEN, token).commit();
      }
    }
    if (issued)
    {
      FirebaseMessagingService.deliverNewToken(app.getApplicationContext(), token);
    }
    return token;
  }

  /** Forgets the token: messages sent to it are no longer delivered, and the next read issues a new one. */
  public synchronized void deleteInstanceId()
  {
    preferences.edit().remove(TOKEN).commit();
  }

  /** The token this installation holds, or null before one is issued. */
  @Nullable
  public String getHeldToken()
  {
    return preferences.getString(TOKEN, null);
  }

  private static String random(int bytes)
  {
    final byte[] value = new byte[bytes];
    RANDOM.nextBytes(value);
    return Base64.encodeToString(value, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
  }

}
