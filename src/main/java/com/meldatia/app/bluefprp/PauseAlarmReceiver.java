/*
 * Acts on a broadcast only when PAUSE_MODE is stored as true (default false). It then holds a wake
 * lock through WakeLockHelper while AlarmUtils.startMainWithMode is called with AUTO, and releases
 * it afterwards. Otherwise it does nothing.
 */
package com.meldatia.app.bluefprp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PauseAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        boolean paused = prefs.getBoolean("PAUSE_MODE", false);
        if (paused) {
            WakeLockHelper.acquire(context);
            AlarmUtils.startMainWithMode(context, "AUTO");
            WakeLockHelper.release();
        }
    }
}
