/*
 * Handles two kinds of broadcast. The SETTINGS action from the notification closes the
 * notification shade and opens MainActivity in INTERNAL mode. Any other action, when AUTO_START is
 * on (default true), reschedules alarms through AlarmUtils.scheduleAll and starts in AUTO mode.
 */
package com.meldatia.app.bluefprp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class MyBootReceiver extends BroadcastReceiver {


  @Override
  public void onReceive(Context context, Intent intent) {

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    WakeLockHelper.acquire(context);

    if (intent.getAction().equals("com.meldatia.app.bluefprp.SETTINGS")) {
      context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
      AlarmUtils.startMainWithMode(context, "INTERNAL");
    } else {
      boolean autoStart = prefs.getBoolean("AUTO_START", true);
      if (autoStart) {
        AlarmUtils.scheduleAll(prefs, context);
        AlarmUtils.startMainWithMode(context, "AUTO");
      }
    }
    WakeLockHelper.release();
  }
}
