/*
 * On each broadcast, shows a short "Awake" toast at the bottom right and sends a ScheduleAlarm
 * broadcast that only receivers holding permission.ALLOW_INCOMING get.
 */
package com.pelvirio.pelvirio_client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.widget.Toast;

public class ScheduleAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent){
        Toast toast = Toast.makeText(context, "Awake", Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.RIGHT | Gravity.BOTTOM,0,0);
        toast.show();
        context.sendBroadcast(new Intent("ScheduleAlarm"), "permission.ALLOW_INCOMING");
    }
}
