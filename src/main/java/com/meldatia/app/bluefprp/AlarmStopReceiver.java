/*
 * Handles the end-of-slot alarm by first storing FILTER_ON as false, then rebuilding the TimeSlot
 * from the TIMESLOT_INFO extra and comparing its end time with the clock. If the slot is enabled
 * and its end is within three minutes of now, MainActivity is opened in ALARM mode; otherwise
 * AlarmUtils.startMainWithMode is called with AUTO.
 */
package com.meldatia.app.bluefprp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AlarmStopReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        WakeLockHelper.acquire(context);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        //turn OFF filter immediately
        prefs.edit().putBoolean("FILTER_ON", false).commit();

        String timeSlotInfo = intent.getStringExtra("TIMESLOT_INFO");
        if (timeSlotInfo == null || timeSlotInfo.isEmpty()) {
            return; // No valid time slot, just ignore
        }
        TimeSlot timeSlot = new TimeSlot(timeSlotInfo);

        TimeOfDay timeEnd = timeSlot.getEnd();
        long currentTime = System.currentTimeMillis();
        long alarmTriggerMillis = timeEnd.getTriggerMillis();
        // The absolute value makes the window symmetric: 180000 ms is 3 minutes, so a trigger 2
        // minutes early or late counts as on time, while 4 minutes off takes the AUTO branch.
        long difference = Math.abs(alarmTriggerMillis - currentTime);

        if (timeSlot.isEnabled()) {
            if (difference <= 180000L) {
                //alarm ~= now , open main activity stop filter
                Intent i = new Intent(context, MainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("START_MODE", "ALARM");
                // -1 is the no-override value; unlike the start alarm, this path never passes the
                // slot's color index.
                i.putExtra("OVERRIDE_COLOR_INDEX", -1);
                context.startActivity(i);
            } else {
                //alarm fired off time, start in auto mode
                AlarmUtils.startMainWithMode(context, "AUTO");
            }
        }
        WakeLockHelper.release();
    }
}
