package com.evnerel.dieselist.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.smartnsoft.droid4me.log.Logger;
import com.smartnsoft.droid4me.log.LoggerFactory;

/**
 * {@link BroadcastReceiver} that only logs when the chat background service stops.<br/>
 */
public class SensorRestarterBroadcastReceiver extends BroadcastReceiver {

	private final static Logger log = LoggerFactory.getInstance(SensorRestarterBroadcastReceiver.class);

	@Override
	public void onReceive(Context context, Intent intent) {
		// Nothing is restarted here; receiving the broadcast only writes a log line.
		if (log.isInfoEnabled()) {
			log.debug("Chat background service stops! We restart it OKLM");
		}
	}
}
