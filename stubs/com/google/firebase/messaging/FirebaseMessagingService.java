// Stand-in for Firebase Messaging's FirebaseMessagingService (the library is not served): only what the app
// calls, plus deliver(), a plain in-process way to hand a data message to the app's declared service (and
// FirebaseInstanceId's way to hand it a new token).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class FirebaseMessagingService
    extends Service
{

  private static final String MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

  /**
   * Finds the app's service declared for the "com.google.firebase.MESSAGING_EVENT" action, then, on the main thread,
   * creates it on the application context, calls its onMessageReceived with the data and destroys it.
   *
   * @throws IllegalStateException when the manifest declares no such service
   */
  public static void deliver(@NonNull Context context, @NonNull Map<String, String> data)
  {
    final RemoteMessage message = new RemoteMessage(data);
    run(context, service -> service.onMessageReceived(message));
  }

  /** Hands a newly issued registration token to the app's declared service, as deliver does a message. */
  public static void deliverNewToken(@NonNull Context context, @NonNull String token)
  {
    run(context, service -> service.onNewToken(token));
  }

  private static void run(Context context, Consumer<FirebaseMessagingService> callback)
  {
    final Context application = context.getApplicationContext();
    final List<ResolveInfo> services = application.getPackageManager()
        .queryIntentServices(new Intent(MESSAGING_EVENT).setPackage(application.getPackageName()), 0);
    if (services == null || services.isEmpty())
    {
      throw new IllegalStateException("No service of the app handles " + MESSAGING_EVENT);
    }
    final FirebaseMessagingService service;
    try
    {
      // Each delivery builds a fresh instance of the first matching service by reflection, outside
      // the system's service lifecycle, where the library's service is started and kept by the
      // system.
      service = (FirebaseMessagingService) Class.forName(services.get(0).serviceInfo.name, true, application.getClassLoader())
          .getDeclaredConstructor().newInstance();
    }
    catch (ReflectiveOperationException exception)
    {
      throw new IllegalStateException("Can't create the service " + services.get(0).serviceInfo.name, exception);
    }
    // The callback runs on the main thread, unlike the library, which calls onMessageReceived and
    // onNewToken on a background thread.
    new Handler(Looper.getMainLooper()).post(() -> {
      service.attachBaseContext(application);
      service.onCreate();
      callback.accept(service);
      service.onDestroy();
    });
  }

  public void onMessageReceived(@NonNull RemoteMessage remoteMessage)
  {
  }

  public void onNewToken(@NonNull String token)
  {
  }

  public void onDeletedMessages()
  {
  }

  public void onMessageSent(@NonNull String messageId)
  {
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    return null;
  }

}
