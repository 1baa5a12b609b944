/*
 * Checks the four timers, each a time slot stored as a string under TIMER_0 to TIMER_3 with a
 * start, an end, an enabled flag, a forced-colour flag and a colour index. Each slot is scheduled
 * as a pair of daily alarms, one to start and one to stop. The tests walk the editor dialogs, then
 * the broadcasts, the boot and the auto start that apply a slot, and finally the five-minute
 * pause. atNoon runs before each test and fixes local time at noon, and in and slot build times
 * and slot strings relative to that clock in the app's own string format.
 */
package com.meldatia.app.bluefprp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ToggleButton;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

public class TimersTest extends Phone {

	static final int RED = Color.argb(35 * 255 / 100, 255, 0, 0);

	/** The tests run at about noon, local time, so no slot crosses midnight by chance. */
	@Before
	public void atNoon() {
		// Milliseconds since midnight UTC; at 15:00 UTC this is 54,000,000, so the offset is
		// 43,200,000 - 54,000,000 = -10,800,000, and local time becomes 12:00.
		long timeOfDay = System.currentTimeMillis() % AlarmManager.INTERVAL_DAY;
		TimeZone.setDefault(new SimpleTimeZone((int) (12 * 3600000L - timeOfDay), "Noon"));
	}

	/** The time of day that is the given minutes away from now. */
	static TimeOfDay in(int minutes) {
		// Calendar.getInstance uses the zone set in atNoon, so the result is local time near noon.
		Calendar time = Calendar.getInstance();
		time.add(Calendar.MINUTE, minutes);
		return new TimeOfDay("DEF", time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
	}

	static String slot(int from, int to, boolean forced, int colour) {
		// Going through TimeSlot.toString keeps the test in the same string format the app reads;
		// every slot built here is enabled.
		return new TimeSlot(in(from), in(to), true, forced, colour).toString();
	}

	List<ScheduledAlarm> alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	static String receiverOf(ScheduledAlarm alarm) {
		// The receiver an alarm targets is taken from its pending intent's saved intent.
		return shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName();
	}

	AlertDialog openEditor(MainActivity main, int timer) {
		main.findViewById(R.id.txtTimer).performClick();
		// The item index chooses which of the timers is edited.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(timer);
		ShadowLooper.idleMainLooper();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void pickTime(AlertDialog editor, int viewId, TimeOfDay time) {
		editor.findViewById(viewId).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
		picker.updateTime(time.getHour(), time.getMinute());
		// The positive button is what hands the time to the editor.
		click(picker, AlertDialog.BUTTON_POSITIVE);
	}

	void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		// Idling lets the receivers run before the test checks anything.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void timerEditedWithPickersIsSavedAndScheduled() {
		MainActivity main = launch();
		AlertDialog editor = openEditor(main, 1);
		// 21:30 to 7:00 crosses midnight.
		pickTime(editor, R.id.txtFrom, new TimeOfDay("DEF", 21, 30));
		pickTime(editor, R.id.txtTo, new TimeOfDay("DEF", 7, 0));
		((CheckBox) editor.findViewById(R.id.chkOverride)).setChecked(true);
		GridView colours = editor.findViewById(R.id.gridFilter);
		assertEquals(View.VISIBLE, colours.getVisibility());
		colours.performItemClick(null, 3, 0);
		click(editor, AlertDialog.BUTTON_POSITIVE);

		// Minutes are not zero-padded, and both flags are Y because the slot is enabled and forced
		// to colour 3.
		assertEquals("DEF:21:30,DEF:7:0,Y,Y,3", prefs.getString("TIMER_1", ""));
		List<ScheduledAlarm> alarms = alarms();
		// Two alarms, start and stop, each repeat daily and fire within one second of the next
		// time they are due.
		assertEquals(2, alarms.size());
		long start = AlarmUtils.nextTriggerMillis(new TimeOfDay("DEF", 21, 30));
		long stop = AlarmUtils.nextTriggerMillis(new TimeOfDay("DEF", 7, 0));
		for (ScheduledAlarm alarm : alarms) {
			assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
			assertEquals(receiverOf(alarm).equals(AlarmStartReceiver.class.getName()) ? start : stop,
					alarm.triggerAtTime, 1000);
			assertEquals("DEF:21:30,DEF:7:0,Y,Y,3",
					shadowOf(alarm.operation).getSavedIntent().getStringExtra("TIMESLOT_INFO"));
		}
		String summary = ((TextView) main.findViewById(R.id.txtTimer)).getText().toString();
		assertTrue(summary, summary.contains("9:30") && summary.contains("7:00"));
		// the timer list comes back after the editor
		assertEquals(4, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
	}

	@Test
	public void startReschedulesTimersThatCanBeDeletedAndEqualTimesAreRefused() {
		// Two slots from 60 to 120 minutes ahead: they are not active now, but each has two
		// alarms, so four in all.
		prefs.edit().putString("TIMER_0", slot(60, 120, false, 0)).putString("TIMER_2", slot(60, 120, false, 0)).commit();
		MainActivity main = launch();
		assertEquals(4, alarms().size());
		AlertDialog editor = openEditor(main, 1);
		// Only the start time is picked; saving is refused with a toast and TIMER_1 stays absent.
		pickTime(editor, R.id.txtFrom, new TimeOfDay("DEF", 6, 0));
		click(editor, AlertDialog.BUTTON_POSITIVE);
		assertEquals(main.getString(R.string.start_and_stop_time), ShadowToast.getTextOfLatestToast());
		assertFalse(prefs.contains("TIMER_1"));

		// The neutral button deletes timer 0 along with its two alarms, leaving two.
		click(openEditor(main, 0), AlertDialog.BUTTON_NEUTRAL);
		assertFalse(prefs.contains("TIMER_0"));
		assertEquals(2, alarms().size());

		main.findViewById(R.id.txtTimer).performClick();
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		// Two negative buttons in turn clear TIMER_2 and its alarms, and the summary then reads
		// timer_off.
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertFalse(prefs.contains("TIMER_2"));
		assertEquals(0, alarms().size());
		assertEquals(main.getString(R.string.timer_off), ((TextView) main.findViewById(R.id.txtTimer)).getText().toString());
	}

	@Test
	public void manualToggleAfterTimerEditIsKeptOnExit() {
		MainActivity main = launch();
		AlertDialog editor = openEditor(main, 0);
		// The slot runs from an hour ago to an hour ahead, so it covers now; the later manual
		// switch-off must still hold when the screen is left.
		pickTime(editor, R.id.txtFrom, in(-60));
		pickTime(editor, R.id.txtTo, in(60));
		click(editor, AlertDialog.BUTTON_POSITIVE);
		((ToggleButton) main.getActionBar().getCustomView()).performClick();
		main.onBackPressed();
		assertFalse(prefs.getBoolean("FILTER_ON", true));
	}

	@Test
	public void startAndStopAlarmsSwitchFilterWithoutShowingScreen() {
		prefs.edit().putBoolean("FILTER_ON", false).commit();
		// A forced slot with colour 3 opens a screen that finishes at once, turns the filter on
		// and sets the red filter colour.
		broadcast(new Intent(app, AlarmStartReceiver.class).putExtra("TIMESLOT_INFO", slot(0, 60, true, 3)));
		assertTrue(runActivities().isFinishing());
		assertTrue(prefs.getBoolean("FILTER_ON", false));
		assertEquals(RED, prefs.getInt("FILTER_COLOR", 0));
		runService();
		assertEquals(View.VISIBLE, windows().get(0).getVisibility());

		// The stop alarm sets the colour to 0, and the tint is hidden.
		broadcast(new Intent(app, AlarmStopReceiver.class).putExtra("TIMESLOT_INFO", slot(-60, 0, true, 3)));
		assertTrue(runActivities().isFinishing());
		assertEquals(0, prefs.getInt("FILTER_COLOR", -1));
		runService();
		assertEquals(View.GONE, windows().get(0).getVisibility());
	}

	@Test
	public void alarmMoreThanThreeMinutesLateGoesThroughAutoStart() {
		// The expected mode is receiver[late / 2]: 2 minutes late gives index 1, ALARM, and 4
		// minutes late gives index 2, AUTO.
		String[][] cases = { { "AlarmStartReceiver", "ALARM", "AUTO" }, { "AlarmStopReceiver", "ALARM", "AUTO" } };
		for (String[] receiver : cases)
			for (int late = 2; late <= 4; late += 2) {
				// A start slot that began late minutes ago, or a stop slot that ended late minutes
				// ago.
				String info = receiver[0].equals("AlarmStartReceiver") ? slot(-late, 60, false, 0) : slot(-60, -late, false, 0);
				Intent alarm = new Intent().setClassName(app, "com.meldatia.app.bluefprp." + receiver[0]);
				broadcast(alarm.putExtra("TIMESLOT_INFO", info));
				assertEquals(receiver[late / 2], shadowOf(app).getNextStartedActivity().getStringExtra("START_MODE"));
			}
	}

	@Test
	public void autoStartAppliesTheActiveSlot() {
		// AUTO mode applies whichever slot covers now.
		Intent auto = new Intent(app, MainActivity.class).putExtra("START_MODE", "AUTO");
		prefs.edit().putBoolean("FILTER_ON", false).commit();
		open(auto);
		// With no timer stored, the filter stays as it was.
		assertFalse("no timer leaves the filter as it was", prefs.getBoolean("FILTER_ON", true));

		// A forced slot that covers now turns the filter on and stores its colour index as the
		// override.
		prefs.edit().putString("TIMER_3", slot(-60, 60, true, 3)).commit();
		open(auto);
		assertTrue(prefs.getBoolean("FILTER_ON", false));
		assertEquals(3, prefs.getInt("OVERRIDE_COLOR_INDEX", -1));
		assertEquals(RED, prefs.getInt("FILTER_COLOR", 0));

		// When the slot is not forced, the override index is stored as -1.
		prefs.edit().putString("TIMER_3", slot(-60, 60, false, 3)).commit();
		open(auto);
		assertEquals(-1, prefs.getInt("OVERRIDE_COLOR_INDEX", 0));

		// A slot still in the future turns the filter off.
		prefs.edit().putString("TIMER_3", slot(60, 120, true, 3)).commit();
		open(auto);
		assertFalse(prefs.getBoolean("FILTER_ON", true));

		// after clear and exit, alarms leave the filter alone
		prefs.edit().putBoolean("EXIT_APP", true).putString("TIMER_3", slot(-60, 60, true, 3)).commit();
		// EXIT_APP is set, so this slot, which covers now, must not turn the filter on.
		open(auto);
		assertFalse(prefs.getBoolean("FILTER_ON", true));
	}

	@Test
	public void bootReschedulesTimersAndAppliesThem() {
		// With AUTO_START off, boot schedules nothing and starts nothing.
		prefs.edit().putString("TIMER_0", slot(-60, 60, true, 3)).putBoolean("FILTER_ON", false)
				.putBoolean("AUTO_START", false).commit();
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(0, alarms().size());
		assertNull(shadowOf(app).getNextStartedActivity());

		prefs.edit().putBoolean("AUTO_START", true).commit();
		// With AUTO_START on, boot schedules the slot's two alarms and starts a screen that
		// applies the forced slot.
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(2, alarms().size());
		runActivities();
		assertTrue(prefs.getBoolean("FILTER_ON", false));
		assertEquals(RED, prefs.getInt("FILTER_COLOR", 0));
		runService();
		assertEquals(View.VISIBLE, windows().get(0).getVisibility());
	}

	@Test
	public void pauseStopsFilterAndRestartsItOnceFiveMinutesLater() throws Exception {
		launch().settingsClicked(null);
		runService();
		SettingsActivity settings = (SettingsActivity) runActivities();
		// The time is read before the click, because the pause alarm is expected 300,000 ms, five
		// minutes, later, within one second.
		long now = System.currentTimeMillis();
		expectExit(() -> clickPreference(settings, "PAUSE_FILTER"));
		assertTrue(prefs.getBoolean("EXIT_APP", false));
		assertTrue(prefs.getBoolean("PAUSE_MODE", false));
		assertEquals(FilterService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		ScheduledAlarm pause = alarms().get(0);
		assertEquals(PauseAlarmReceiver.class.getName(), receiverOf(pause));
		assertEquals(now + 300000, pause.triggerAtTime, 1000);

		// processEnded clears the service, as after a real exit; sending the alarm then starts a
		// screen that finishes, ends pause mode and starts the filter again.
		processEnded();
		pause.operation.send();
		ShadowLooper.idleMainLooper();
		assertTrue(runActivities().isFinishing());
		assertFalse(prefs.getBoolean("PAUSE_MODE", true));
		runService();
		assertEquals(View.VISIBLE, windows().get(0).getVisibility());

		// Once pause mode has ended, a second pause alarm starts nothing.
		broadcast(new Intent(app, PauseAlarmReceiver.class));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void slotAndTimeStringsRoundTrip() {
		// The five fields: start 18:00, end 6:30, enabled, colour not forced, colour index 4.
		TimeSlot slot = new TimeSlot("DEF:18:0,DEF:6:30,Y,N,4");
		assertEquals(18, slot.getStart().getHour());
		assertEquals(30, slot.getEnd().getMinute());
		assertTrue(slot.isEnabled());
		assertFalse(slot.isColorOverridden());
		assertEquals(4, slot.getColorIndex());
		assertEquals("DEF:18:0,DEF:6:30,Y,N,4", slot.toString());
		// An empty start field gives a null start and still turns back into the same string.
		TimeSlot open = new TimeSlot(",DEF:6:0,N,Y,2");
		assertNull(open.getStart());
		assertEquals(",DEF:6:0,N,Y,2", open.toString());

		// "X:7:5" is read as 7:05, and how it is shown follows the 24-hour setting.
		TimeOfDay time = new TimeOfDay("X:7:5");
		ShadowSettings.set24HourTimeFormat(true);
		assertEquals("07:05", time.formatForDisplay(app));
		ShadowSettings.set24HourTimeFormat(false);
		assertEquals("7:05 AM", time.formatForDisplay(app));
		// a time already past today fires tomorrow
		assertTrue(AlarmUtils.nextTriggerMillis(in(-60)) > System.currentTimeMillis());
	}

	@Test
	public void slotsAcrossMidnight() {
		// At noon, 8:00 to 14:00 covers now and 13:00 to 14:00 does not; 22:00 to 14:00 crosses
		// midnight and covers noon, but 22:00 to 6:00 does not.
		assertTrue(AlarmUtils.isNowWithinSlot(new TimeOfDay("DEF", 8, 0), new TimeOfDay("DEF", 14, 0)));
		assertFalse(AlarmUtils.isNowWithinSlot(new TimeOfDay("DEF", 13, 0), new TimeOfDay("DEF", 14, 0)));
		assertTrue(AlarmUtils.isNowWithinSlot(new TimeOfDay("DEF", 22, 0), new TimeOfDay("DEF", 14, 0)));
		assertFalse(AlarmUtils.isNowWithinSlot(new TimeOfDay("DEF", 22, 0), new TimeOfDay("DEF", 6, 0)));
	}
}
