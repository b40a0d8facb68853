package com.evnerel.dieselist.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.preference.PreferenceManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.evnerel.dieselist.LogInActivity;

public class ShutdownReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// this block handles the shutdown of the phone so that the
		// user can be considered disconnected
		// set the current user to disconnected
		FirebaseApp.initializeApp(context);
		// FirebaseDatabase.getInstance needs a default FirebaseApp, hence the initialization
		// above.
		final DatabaseReference userNode = FirebaseDatabase.getInstance().getReference().getRoot().child("chat")
				.child("users").child(String.valueOf(LogInActivity.getCurrentDieserId(PreferenceManager.getDefaultSharedPreferences(context))));
		userNode.child("is_online").setValue(false);
		// The server fills in ServerValue.TIMESTAMP, so the device clock does not set it. The two
		// setValue calls are separate writes, not one atomic update.
		userNode.child("timestamp").setValue(ServerValue.TIMESTAMP);
	}
}
