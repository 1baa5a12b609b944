package com.meldatia.app.bluefprp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Fires at a time slot's start. FILTER_ON is set even when the extra is missing or the slot is
 * disabled, so the next view setup shows the filter.
 */
public class AlarmStartReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        WakeLockHelper.acquire(context);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        //turn on filter
        prefs.edit().putBoolean("FILTER_ON", true).commit();

        String timeSlotInfo = intent.getStringExtra("TIMESLOT_INFO");
        // A null or empty extra skips the activity launch but also skips the release below,
        // leaving the wake lock held.
        if (timeSlotInfo == null || timeSlotInfo.isEmpty()) {
            return; // No valid time slot, just ignore
        }
        TimeSlot timeSlot = new TimeSlot(timeSlotInfo);
        TimeOfDay timeStart = timeSlot.getStart();
        // -1 means no color override; the slot's color index is passed only when its override box
        // was checked.
        int overrideIndex = timeSlot.isColorOverridden() ? timeSlot.getColorIndex() : -1;
        long alarmTriggerMillis = timeStart.getTriggerMillis();
        long currentTimeMillis = System.currentTimeMillis();
        long difference = Math.abs(alarmTriggerMillis - currentTimeMillis);

        if (timeSlot.isEnabled()) {
            // Within 3 minutes (180000 ms) either side of the start time counts as on time; for
            // example, a trigger 2 minutes late still opens the filter directly.
            if (difference <= 180000L) {
                //alarm ~= now , open main activity start filter
                Intent i = new Intent(context, MainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("START_MODE", "ALARM");
                i.putExtra("OVERRIDE_COLOR_INDEX", overrideIndex);
                context.startActivity(i);
            } else {
                //alarm fired off time, start in auto mode
                AlarmUtils.startMainWithMode(context, "AUTO");
            }
        }

        WakeLockHelper.release();
    }
}
