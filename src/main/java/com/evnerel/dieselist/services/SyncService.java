/*
 * Creates the sync adapter once, with the application context rather than the service, and returns
 * the same adapter binder to every bind.
 */
package com.evnerel.dieselist.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the sync manager the binder of the {@link SyncAdapter} that syncs the account of
 * DieselistApplication.createSyncAccount (declared with res/xml/syncadapter.xml).
 */
public class SyncService extends Service {

    private SyncAdapter syncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        syncAdapter = new SyncAdapter(getApplicationContext(), true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
