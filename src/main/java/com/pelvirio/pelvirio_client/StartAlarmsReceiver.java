package com.pelvirio.pelvirio_client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles the broadcast that starts the alarms.
 */
public class StartAlarmsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Arms the per-day alarms; MyAlarmPerdayReceiver then arms the reminders.
        AlarmScheduler.startAlarms(context);
    }
}
