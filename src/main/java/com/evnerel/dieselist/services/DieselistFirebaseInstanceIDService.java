/*
 * When Firebase reports a refreshed messaging token, the new token is read and passed, with the
 * default shared preferences, to RegistrationIntentService.sendRegistrationToServer.
 */
package com.evnerel.dieselist.services;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.smartnsoft.droid4me.log.Logger;
import com.smartnsoft.droid4me.log.LoggerFactory;

public class DieselistFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private Logger log = LoggerFactory.getInstance(DieselistFirebaseInstanceIDService.class);

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();

        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        if (log.isInfoEnabled()) {
            log.info("FCM Registration Token from the refresh received");
        }

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // A null token leads to no send and no change to preferences.
        if (refreshedToken != null) {
            try {
                RegistrationIntentService.sendRegistrationToServer(sharedPreferences, refreshedToken);
            } catch (Exception e) {
                // Any failure sets sentFCMTokenToServer to false, recording that the server does
                // not hold this token.
                sharedPreferences.edit().putBoolean("sentFCMTokenToServer", false).apply();
            }
        }
    }

}
