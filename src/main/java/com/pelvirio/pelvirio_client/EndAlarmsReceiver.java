/*
 * Removes the repeating AlarmReceiver alarm set by scheduleMorning, via
 * AlarmScheduler.cancelAlarm, whenever this broadcast arrives.
 */
package com.pelvirio.pelvirio_client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class EndAlarmsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AlarmScheduler.cancelAlarm(context);
    }
}
