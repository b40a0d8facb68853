/*
 * Turns incoming FCM data messages into chat notifications and forwards refreshed registration
 * tokens to the server. onMessageReceived only acts on payloads that carry a "status" key. For
 * those it reads the current user's entry under chat/members/<room_key>/members/<id> once from the
 * Realtime Database. Unless that entry marks the room as muted, it builds the preview text and
 * passes the payload fields to ChatBackgroundService.sendNotification, using a builder prepared
 * beforehand. onNewToken hands the token to RegistrationIntentService and clears the
 * "sentFCMTokenToServer" preference when that call throws.
 */
package com.evnerel.dieselist.services;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.evnerel.dieselist.LogInActivity;
import com.evnerel.dieselist.R;
import com.smartnsoft.droid4me.app.ActivityController;
import com.smartnsoft.droid4me.log.Logger;
import com.smartnsoft.droid4me.log.LoggerFactory;

import java.util.Map;

public class DieselistFirebaseMessagingService extends FirebaseMessagingService
{
  private Logger log = LoggerFactory.getInstance(DieselistFirebaseMessagingService.class);

  public DieselistFirebaseMessagingService()
  {
  }

  @Override
  public void onMessageReceived(final RemoteMessage remoteMessage)
  {
    super.onMessageReceived(remoteMessage);

    if (log.isInfoEnabled())
    {
      log.info("Receive a new message from FCM services");
    }

    // Makes sure a default FirebaseApp exists before FirebaseDatabase.getInstance is called below,
    // even when this service is the first component to run.
    FirebaseApp.initializeApp(getApplicationContext());

    // The id is turned into a string because it is used as a child key in the database path below.
    final String currentDieserId = String.valueOf(LogInActivity.getCurrentDieserId(PreferenceManager.getDefaultSharedPreferences(getApplicationContext())));

    // The builder is created and styled here, outside the asynchronous callback, which captures it
    // and only adds content when the lookup returns.
    final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "chat_dieselist");

    notificationBuilder.setSmallIcon(R.drawable.ic_diese);
    notificationBuilder.setColor(ContextCompat.getColor(getApplicationContext(), R.color.color_accent));

    final Map<String, String> data = remoteMessage.getData();

    remoteMessage.toIntent().getExtras();

    // Payloads without "status" produce no notification. The value is later parsed with
    // Long.valueOf, so it must be numeric text or a NumberFormatException is thrown inside the
    // callback.
    if(data.get("status") != null)
    {
      // A single-value listener reads the member node once and then detaches, so a later change to
      // the member does not fire it again.
      FirebaseDatabase.getInstance()
          .getReference()
          .getRoot()
          .child("chat")
          .child("members").child(data.get("room_key"))
          .child("members")
          .child(currentDieserId)
          .addListenerForSingleValueEvent(new ValueEventListener()
          {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
              // A member without a "has_muted" value has not muted the room
              boolean hasMuted = false;

              if(dataSnapshot.child("has_muted").getValue() != null)
              {
                // The cast relies on the stored value being a JSON boolean, which the database
                // client returns as a Boolean.
                hasMuted = (boolean) dataSnapshot.child("has_muted").getValue();
              }

              if (!hasMuted)
              {
                // An empty key is passed on when the payload has no "message_id".
                String messageKey = "";
                if (data.get("message_id") != null)
                {
                  messageKey = data.get("message_id");
                }

                // Boolean.valueOf yields false for a missing "is_admin", so such a message is
                // previewed as from a non-admin.
                String lastMessage = ChatBackgroundService.getLastMessage(getApplicationContext(), Long.valueOf(data.get("status")), Boolean.valueOf(data.get("is_admin")), data.get("message"), data.get("mime_type"));
                // Payload fields go through unchanged; the last room key is read from the default
                // shared preferences at the moment the callback runs, not when the message
                // arrived.
                ChatBackgroundService.sendNotification(DieselistFirebaseMessagingService.this, data.get("photo_url"), notificationBuilder, data.get("author"), data.get("group_name"), lastMessage, data.get("room_key"), messageKey, data.get("user"),
                    data.get("mime_type"), true, LogInActivity.getLastRoomKey(android.preference.PreferenceManager.getDefaultSharedPreferences(DieselistFirebaseMessagingService.this.getApplicationContext())));
              }

            }

            @Override
            public void onCancelled(DatabaseError databaseError)
            {
              // A failed or refused read posts no notification and is only reported through the
              // droid4me exception handler.
              ActivityController.getInstance().getExceptionHandler().reportIssueIfNecessary(true, databaseError.toException());
            }
          });
    }
  }

  /**
   * Called when a new FCM registration token is generated; the token is sent to the server.
   */
  @Override
  public void onNewToken(String token)
  {
    super.onNewToken(token);

    if (log.isInfoEnabled())
    {
      log.info("FCM Registration Token from OnNewToken() with token:" + token
      );
    }


    final SharedPreferences sharedPreferences = android.preference.PreferenceManager.getDefaultSharedPreferences(this);

    if (token != null)
    {
      try
      {
        // Any exception from the send is caught so the token refresh never crashes the service;
        // the flag below records that the token still has to be sent.
        RegistrationIntentService.sendRegistrationToServer(sharedPreferences, token);
      } catch (Exception e)
      {
        sharedPreferences.edit().putBoolean("sentFCMTokenToServer", false).apply();
      }
    }
  }

  @Override
  public void onDeletedMessages()
  {
    super.onDeletedMessages();
  }

  @Override
  public void onMessageSent(String s)
  {
    super.onMessageSent(s);
  }

  /**
   * Compares the given class name with every running service the ActivityManager reports;
   * Integer.MAX_VALUE asks for the whole list.
   */
  private boolean isMyServiceRunning(Class<?> serviceClass)
  {
    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
    {
      if (serviceClass.getName().equals(service.service.getClassName()))
      {
        return true;
      }
    }
    return false;
  }
}
