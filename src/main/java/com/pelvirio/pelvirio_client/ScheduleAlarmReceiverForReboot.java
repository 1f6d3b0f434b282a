/*
 * Relays the alarm it receives by sending a new broadcast with the action "ScheduleAlarmReboot" to
 * whichever receiver listens for it.
 */
package com.pelvirio.pelvirio_client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScheduleAlarmReceiverForReboot  extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent)
	{         
		context.sendBroadcast(new Intent("ScheduleAlarmReboot"));
	}
}
