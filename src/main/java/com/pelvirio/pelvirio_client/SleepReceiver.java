/*
 * Shows a long "Sleep Activated!." toast, then sends a SleepCalled broadcast limited to receivers
 * holding permission.ALLOW_INCOMING.
 */
package com.pelvirio.pelvirio_client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class SleepReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent){
        Toast.makeText(context, "Sleep Activated!." , Toast.LENGTH_LONG).show();
        context.sendBroadcast(new Intent("SleepCalled"), "permission.ALLOW_INCOMING");

    }

}
