/*
 * Fetches the device's FCM token and publishes it to the Firebase Realtime Database under the
 * current user's chat entry. onHandleIntent starts the asynchronous instance-id request and
 * records the outcome in the SENT_FCM_TOKEN_TO_SERVER preference. On success it hands the token to
 * sendRegistrationToServer, which writes the token and the platform name.
 */
package com.evnerel.dieselist.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.evnerel.dieselist.LogInActivity;
import com.smartnsoft.droid4me.log.Logger;
import com.smartnsoft.droid4me.log.LoggerFactory;

/**
 * {@link IntentService} that is in charge to retrieve Firebase Cloud Messaging (FCM) token.
 */
public class RegistrationIntentService extends IntentService {

   /**
    * Preference flag, set true once a non-null token has been passed to sendRegistrationToServer
    * and false after any failure to obtain one.
    */
   public static final String SENT_FCM_TOKEN_TO_SERVER = "sentFCMTokenToServer";

   private static final String TAG = "RegIntentService";

   private Logger log = LoggerFactory.getInstance(RegistrationIntentService.class);

   public RegistrationIntentService() {
      super(TAG);
   }

   @Override
   protected void onHandleIntent(final Intent intent) {
      final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
      try {
         // The task completes later through these listeners, so the flag is written inside them
         // rather than after this call returns.
         FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(instanceIdResult -> {
            final String token = instanceIdResult.getToken();
            if (log.isInfoEnabled() == true) {
               log.info("FCM Registration Token received");
            }
            // A null token leaves the flag as it was.
            if (token != null) {
            preferences.edit().putBoolean(SENT_FCM_TOKEN_TO_SERVER, true).apply();
            RegistrationIntentService.sendRegistrationToServer(preferences, token);
            }
         }).addOnFailureListener(exception -> {
            if (log.isErrorEnabled() == true) {
               log.error("Failed to complete token refresh", exception);
            }
            preferences.edit().putBoolean(SENT_FCM_TOKEN_TO_SERVER, false).apply();
         });
      } catch (Exception exception) {
         if (log.isErrorEnabled() == true) {
            log.error("Failed to complete token refresh", exception);
         }
         preferences.edit().putBoolean(SENT_FCM_TOKEN_TO_SERVER, false).apply();
      }
   }

   /**
    * Writes chat/users/<id>/fcm_token and chat/users/<id>/os, where id comes from
    * LogInActivity.getCurrentDieserId; it returns without waiting for either setValue to complete.
    */
   public static void sendRegistrationToServer(final SharedPreferences preferences, final String token) {
      final FirebaseDatabase database = FirebaseDatabase.getInstance();
      final DatabaseReference fcmTokenReference = database.getReference().getRoot().child("chat").child("users").child(String.valueOf(LogInActivity.getCurrentDieserId(preferences))).child("fcm_token");
      fcmTokenReference.setValue(token);
      final DatabaseReference osReference = database.getReference().getRoot().child("chat").child("users").child(String.valueOf(LogInActivity.getCurrentDieserId(preferences))).child("os");
      osReference.setValue("android");
   }
}
