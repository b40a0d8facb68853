/*
 * Receiver that starts the chat background service whenever its broadcast arrives.
 */
package com.evnerel.dieselist.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evnerel.dieselist.services.ChatBackgroundService;

/**
 * Starts the {@link ChatBackgroundService} once the device has booted.
 */
public class StartChatBackgroundServiceAtBoot extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// This runs on each delivery, so any other broadcast registered for this receiver also
		// starts the service.
		context.startService(new Intent(context, ChatBackgroundService.class));
	}
}
