package com.evnerel.dieselist.app;

import android.content.Context;

import androidx.preference.PreferenceManager;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.evnerel.dieselist.LogInActivity;
import com.evnerel.dieselist.ws.DieselistServices;
import com.smartnsoft.droid4me.app.ConnectivityListener;
import com.smartnsoft.droid4me.app.SmartApplication;
import com.smartnsoft.droid4me.app.Smarted;
import com.smartnsoft.droid4me.download.BitmapDownloader;

/**
 * A {@link ConnectivityListener} that publishes the current user's online state to the chat
 * database and marks the {@link DieselistServices web services} and {@link BitmapDownloader bitmap downloader}
 * objects as connected or not, depending on whether the Android device's network access is 'up' or not.
 */
public final class DieselistConnectivityListener extends ConnectivityListener {
    private final Context context;

    public DieselistConnectivityListener(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void notifyServices(boolean pConnected) {
        // Changes reported before the application's onCreate completes are dropped entirely.
        if (SmartApplication.isOnCreatedDone() == false) {
            return;
        }
        // chat/users/<id> of the user logged in now, who may have logged in after the application started.
        final DatabaseReference user = FirebaseDatabase.getInstance().getReference().getRoot().child("chat").child("users")
                .child(String.valueOf(LogInActivity.getCurrentDieserId(PreferenceManager.getDefaultSharedPreferences(context))));
        user.child("is_online").setValue(pConnected);
        if (!pConnected) {
            // The last-seen time comes from the server clock and is written only when going
            // offline.
            user.child("timestamp").setValue(ServerValue.TIMESTAMP);
        }
        DieselistServices.getInstance().setConnected(pConnected);
        // Every downloader, indices 0 to INSTANCES_COUNT - 1, receives the same state.
        for (int index = 0; index < BitmapDownloader.INSTANCES_COUNT; index++) {
            BitmapDownloader.getInstance(index).setConnected(pConnected);
        }
    }

    /**
     * Connectivity changes do not update activities.
     */
    @Override
    protected void updateActivity(Smarted<?> smartable) {
    }

}
