package com.evnerel.dieselist.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiving this broadcast has no effect, since onReceive is empty.
 */
public class StartChatBackgroundServiceAtBoot extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
