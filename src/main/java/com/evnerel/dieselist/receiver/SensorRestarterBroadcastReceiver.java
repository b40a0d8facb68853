/*
 * Broadcast receiver that starts the chat background service again each time its broadcast
 * arrives, with an optional log line first.
 */
package com.evnerel.dieselist.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evnerel.dieselist.services.ChatBackgroundService;
import com.smartnsoft.droid4me.log.Logger;
import com.smartnsoft.droid4me.log.LoggerFactory;

/**
 * {@link BroadcastReceiver} that restarts the chat background service when it stops.<br/>
 */
public class SensorRestarterBroadcastReceiver extends BroadcastReceiver {

	private final static Logger log = LoggerFactory.getInstance(SensorRestarterBroadcastReceiver.class);

	@Override
	public void onReceive(Context context, Intent intent) {
		if (log.isInfoEnabled()) {
			log.debug("Chat background service stops! We restart it OKLM");
		}
		// If the service is already running, this delivers another start command to it instead of
		// creating a second instance.
		context.startService(new Intent(context, ChatBackgroundService.class));
	}
}
