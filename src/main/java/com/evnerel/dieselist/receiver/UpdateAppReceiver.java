/*
 * Reacts to a package broadcast by starting the registration service and then the chat service. It
 * does this only when the intent's data URI names the package fr.evnerel.dieselist.
 */
package com.evnerel.dieselist.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evnerel.dieselist.services.ChatBackgroundService;
import com.evnerel.dieselist.services.RegistrationIntentService;
import com.smartnsoft.droid4me.log.Logger;
import com.smartnsoft.droid4me.log.LoggerFactory;

/**
 * This {@link BroadcastReceiver} starts the {@link RegistrationIntentService} and the {@link ChatBackgroundService} after an update of the application. <br/>
 */
public class UpdateAppReceiver extends BroadcastReceiver {

	final Logger log = LoggerFactory.getInstance(UpdateAppReceiver.class);

	@Override
	public void onReceive(Context context, Intent intent) {
		// This is an exact string comparison on the whole URI, so broadcasts about any other
		// package are ignored. getData() is dereferenced directly, so an intent without data
		// throws.
		if (intent.getData().toString().equals("package:fr.evnerel.dieselist")) {
			if (log.isInfoEnabled()) {
				log.info("Receive a update package notification for the package 'fr.evnerel.dieselist' so we start the RegistrationIntentService and the ChatBackgroundService");
			}
			// Both starts are only queued here, so this order is the order of the requests, not
			// the order in which the services finish starting.
			context.startService(new Intent(context, RegistrationIntentService.class));
			context.startService(new Intent(context, ChatBackgroundService.class));
		}
	}
}
