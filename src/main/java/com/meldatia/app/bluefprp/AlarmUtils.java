/*
 * Schedules and queries up to four daily filter time slots, kept in shared preferences under the
 * keys TIMER_0 to TIMER_3 as serialised TimeSlot strings. scheduleTimer turns one slot into a pair
 * of repeating wake-up broadcasts, one to the start receiver and one to the stop receiver, and
 * cancelTimer rebuilds the same pending intents to remove them. findActiveTimeSlot and
 * hasActiveTimer read the same keys to decide whether a slot applies. The remaining helpers style
 * views and dialogs, relaunch the main screen or shut the app down.
 */
package com.meldatia.app.bluefprp;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.Locale;

public class AlarmUtils 
{
	static void scheduleAll(SharedPreferences preferences, Context context)
	{
		// Indices 0 to 3 match the TIMER_ keys that findActiveTimeSlot and hasActiveTimer also
		// read.
		for (int i=0;i<4;i++)
			scheduleTimer(preferences, context, i);
	}
	
	static void scheduleTimer(SharedPreferences preferences, Context context, int timerIndex)
	{
		// Cancelling first means a slot that was cleared, disabled or left incomplete loses any
		// alarms set earlier, because the early returns below then schedule nothing.
		cancelTimer(context, timerIndex);
		
		String timerString = preferences.getString("TIMER_" + timerIndex, "");
		
		if (timerString.isEmpty())
			return;

		TimeSlot timeSlot = new TimeSlot(timerString);
		TimeOfDay alarmStartTime = timeSlot.getStart();
		TimeOfDay alarmEndTime = timeSlot.getEnd();
		
		if (alarmStartTime == null || alarmEndTime == null || !timeSlot.isEnabled())
			return;

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		// Start alarms use request codes 666777 to 666780 and stop alarms those plus 100, so the
		// eight pending intents never collide; cancelTimer must derive the same codes.
		int alarmID = 666777 + timerIndex;

		Intent startIntent = new Intent(context, AlarmStartReceiver.class);
		// The extra carries the slot to the receiver; pending intent matching ignores extras, so
		// FLAG_UPDATE_CURRENT replaces the extra of an existing match.
		startIntent.putExtra("TIMESLOT_INFO", timeSlot.toString());
		PendingIntent pendingStartIntent = PendingIntent.getBroadcast(context, alarmID, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		long alarmStartTimeMillis = nextTriggerMillis(alarmStartTime);
		// A one-day interval makes the broadcast fire again every day at the same time of day.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, alarmStartTimeMillis, AlarmManager.INTERVAL_DAY, pendingStartIntent);

		Intent endIntent = new Intent(context, AlarmStopReceiver.class);
		endIntent.putExtra("TIMESLOT_INFO", timeSlot.toString());
		PendingIntent pendingEndIntent = PendingIntent.getBroadcast(context, alarmID + 100, endIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		long alarmEndTimeMillis = nextTriggerMillis(alarmEndTime);
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, alarmEndTimeMillis, AlarmManager.INTERVAL_DAY, pendingEndIntent);
	}

	static long nextTriggerMillis(TimeOfDay startTime) 
	{
		// For a start of 08:00 checked at 14:00, today's 08:00 has passed, so a day is added and
		// the first trigger is tomorrow at 08:00.
		long millis = startTime.getTriggerMillis();
		if (millis < System.currentTimeMillis())
			millis += AlarmManager.INTERVAL_DAY;
		return millis;
	}
	
	static void cancelTimer(Context context, int timerIndex)
	{
		int alarmID = 666777 + timerIndex;

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Pending intents match on request code and target component, not extras, so these bare
		// intents find the ones made in scheduleTimer.
		alarmManager.cancel(PendingIntent.getBroadcast(context, alarmID, new Intent(context, AlarmStartReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT));
		alarmManager.cancel(PendingIntent.getBroadcast(context, alarmID + 100, new Intent(context, AlarmStopReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT));
	}
	
	static boolean isNowWithinSlot(TimeOfDay start, TimeOfDay end) 
	{
		long now=System.currentTimeMillis();
		long startTime=start.getTriggerMillis();
		long endTime=end.getTriggerMillis();
		
		// Both ends are taken as times today; when the end is later, the slot lies within one day,
		// for example 09:00 to 17:00.
		if (endTime > startTime) return now >= startTime && now <= endTime;
		
		// Otherwise the slot wraps past midnight: for 22:00 to 06:00, both 23:00 and 05:00 count
		// as inside while 12:00 does not. Equal start and end also land here and match any time.
		return now <= endTime || now >= startTime;
	}

	/**
	 * Returns the first complete, enabled slot in index order whose window holds the current time,
	 * or null when none does.
	 */
	static TimeSlot findActiveTimeSlot(SharedPreferences preferences) 
	{
		for (int i=0;i<4;i++)
		{
			String timerString = preferences.getString("TIMER_" + i, "");
			
			if (timerString.isEmpty())
				continue;

			TimeSlot timeSlot = new TimeSlot(timerString);
			TimeOfDay alarmStartTime = timeSlot.getStart();
			TimeOfDay alarmEndTime = timeSlot.getEnd();
			
			if (alarmStartTime == null || alarmEndTime == null || !timeSlot.isEnabled())
				continue;
			
			if (isNowWithinSlot(alarmStartTime, alarmEndTime))
				return timeSlot;
		}
		return null;
	}

	/**
	 * True as soon as one slot has both times and is enabled, whatever the current time.
	 */
	static boolean hasActiveTimer(SharedPreferences preferences) 
	{
		for (int i=0;i<4;i++)
		{
			String timerString = preferences.getString("TIMER_" + i, "");
			
			if (timerString.isEmpty())
				continue;

			TimeSlot timeSlot = new TimeSlot(timerString);
			TimeOfDay alarmStartTime = timeSlot.getStart();
			TimeOfDay alarmEndTime = timeSlot.getEnd();
			
			if (alarmStartTime == null || alarmEndTime == null || !timeSlot.isEnabled())
				continue;
			
			return true;
		}
		return false;
	}
	
	@SuppressWarnings("deprecation")
	public static void setCellColor(View cell, int color)
	{
		// The cast needs rounded_corners to resolve to a shape drawable, whose fill is then
		// recoloured.
		cell.setBackgroundResource(R.drawable.rounded_corners);
		((GradientDrawable) cell.getBackground()).setColor(color);
	}

	public static void startMainWithMode(Context context, String mode) 
	{
		Intent i = new Intent(context, MainActivity.class);
		i.putExtra("START_MODE", mode);
		// NEW_TASK lets a non-activity context start it; SINGLE_TOP reuses a main screen already
		// on top, which then receives the mode in a new intent.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(i);
	}
	
	// This also terminates the app
	public static void exitApp(Context context, SharedPreferences preferences)
	{
		// commit writes synchronously, so both flags are stored before System.exit ends the
		// process below.
		preferences.edit().putBoolean("EXIT_APP", true).commit();
		preferences.edit().putBoolean("PAUSE_MODE", true).commit();
		
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(context, PauseAlarmReceiver.class), PendingIntent.FLAG_ONE_SHOT);
		// A one-shot broadcast to the pause receiver is set 300000 ms, five minutes, ahead; the
		// alarm manager holds it after this process ends.
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 300000, pi);
		
		context.stopService(new Intent(context, FilterService.class));
		
		System.exit(0);
	}
	
	public static void updateToggleLook(ToggleButton toggleButton)
	{
    	toggleButton.setText("");
    	toggleButton.setBackgroundResource(
    			toggleButton.isChecked() ? R.drawable.toggle_on : R.drawable.toggle_off);
		
	}
    
    public static void fixDialogButtons(final AlertDialog dialog)
    {
    	String lang = Locale.getDefault().getLanguage();
    	// Languages starting with "en" keep the default buttons.
    	if (lang.startsWith("en")) return;

    	dialog.setOnShowListener(new DialogInterface.OnShowListener() 
    	{
    		@Override
    		public void onShow(DialogInterface dlg) 
    		{
    			// Index 0 is the positive button, whose parent bar alone is switched to
    			// horizontal.
    			int[] buttonIDs = new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL };
    			for(int i=0; i < buttonIDs.length; i++)
    			{
    				try
    				{
	    				// A failure for one button, such as a button this dialog lacks, is caught
	    				// below so the others are still processed.
	    				Button button = dialog.getButton(buttonIDs[i]);
	    				button.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
	    				if (i == 0) ((LinearLayout)button.getParent()).setOrientation(LinearLayout.HORIZONTAL);
    				}
    				catch (Exception e1) { }
    			}
    		}
    	});
    }

    public static View enableMultiLineTitle(View settings) 
    {
    	// Expects a child with the platform title id; the same view is returned so the call can
    	// wrap an inflated row.
    	TextView title = (TextView)settings.findViewById(android.R.id.title);
		
    	title.setSingleLine(false);
		
		return settings;
	}
	
}
