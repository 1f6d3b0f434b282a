/*
 * Passes each alarm on as a new broadcast with the action "SchedulePing" for the receiver
 * registered under that action.
 */
package com.pelvirio.pelvirio_client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SchedulePingReceiver   extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent)
	{
		context.sendBroadcast(new Intent("SchedulePing"));
	}
}
