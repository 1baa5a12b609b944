/*
 * Preference screen that adds the app version to its title, wires entries for notification
 * settings, the Xiaomi autostart page, exit and pause, and keeps list summaries in step with their
 * values. While visible it sets HALF_SCREEN and refreshes the widget; on pause it clears the flag
 * and returns to the main screen, unless it is only stepping out to system notification settings,
 * which openingSystemSettings marks. preferences is assigned at the end of onCreate, and every use
 * of it comes from onResume, onPause or click handlers, which run later.
 */
package com.meldatia.app.bluefprp;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.widget.Toast;

public class SettingsActivity extends PreferenceActivity implements
		OnSharedPreferenceChangeListener 
{
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.preferences);
		
		try {
			// Any failure to read package info leaves the title as it is.
			PackageManager manager = getPackageManager();
			PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
			final String version = info.versionName;
			setTitle(getString(R.string.app_name) + " " + version);
		} catch (Exception e) {
		}
		
		getPreferenceScreen().findPreference("HIDE_NOTIFICATIONS")
				.setOnPreferenceClickListener(
						new Preference.OnPreferenceClickListener() {

							@Override
							public boolean onPreferenceClick(Preference arg0) {
								Intent intent = new Intent();

								// API 26 and later take the package under the public extra name;
								// 21 to 25 use the app_package and app_uid extras instead.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
									intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
									intent.putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName());
								} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
									intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
									intent.putExtra("app_package", context.getPackageName());
									intent.putExtra("app_uid", context.getApplicationInfo().uid);
								} else {
									// Below API 21: open the app details screen instead
									intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
									intent.addCategory(Intent.CATEGORY_DEFAULT);
									intent.setData(Uri.parse("package:" + context.getPackageName()));
									// The details screen does not open on the notification page,
									// so a toast points the user there.
									Toast.makeText(context, R.string.click_notification, Toast.LENGTH_SHORT).show();
								}
								// Set before launching so onPause, which runs as the settings
								// screen comes up, keeps this activity and leaves HALF_SCREEN set.
								openingSystemSettings=true;
								context.startActivity(intent);
								// Returning false leaves the preference's default click handling
								// in place.
								return false;
							}
						});
		
		
		Preference xiaomiAutoStart=getPreferenceScreen().findPreference("XIAOMI_AUTO_START");
		// Only Xiaomi devices keep this entry; elsewhere it is removed from the screen.
		if (Build.MANUFACTURER.equalsIgnoreCase("xiaomi"))
		{
			xiaomiAutoStart
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					
					@Override
					public boolean onPreferenceClick(Preference arg0) {
						try
						{
		        			Intent intent = new Intent();  
		        			intent.setComponent(new ComponentName(
		        				"com.miui.securitycenter",
		        				"com.miui.permcenter.autostart.AutoStartManagementActivity"));  
		        			// The security centre page may be absent, so any failure shows a toast
		        			// instead.
		        			startActivity(intent);
						} catch (Exception e) {
							Toast.makeText(context, R.string.unable_to_open_mi, Toast.LENGTH_SHORT).show();
						}
						return false;
					}
				});
		} 
		else
		{
			getPreferenceScreen().removePreference(xiaomiAutoStart);
		}
		
		
		getPreferenceScreen().findPreference("CLEAR_AND_EXIT")
				.setOnPreferenceClickListener(
						new Preference.OnPreferenceClickListener() 
						{
							@Override
							public boolean onPreferenceClick(Preference item) 
							{
								new AlertDialog.Builder(context)
									.setIcon(R.drawable.exit)
									.setTitle(String.format(getString(R.string.confirm_exit), getString(R.string.app_name)))
									.setMessage(R.string.exit_message)
									.setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) 
										{
											// Unlike exitApp, this sets only EXIT_APP and
											// schedules no pause alarm; commit finishes the write
											// before System.exit.
											preferences.edit().putBoolean("EXIT_APP", true).commit();
											context.stopService(new Intent(context, FilterService.class));
											finish();
											System.exit(0);
										}
									})
									.setNegativeButton(android.R.string.cancel, null)
									.show();
								
								return true;
							}
						});
		
		
		getPreferenceScreen().findPreference("PAUSE_FILTER")
				.setOnPreferenceClickListener(
						new Preference.OnPreferenceClickListener() {
							@Override
							public boolean onPreferenceClick(Preference arg0) 
							{
								finish();
								// exitApp sets pause mode, schedules the five-minute pause alarm,
								// stops the service and ends the process.
								AlarmUtils.exitApp(context, preferences);
								return true;
							}
						});
		

		// A null filter refreshes every summary in widgetPrefKeys.
		updateSummaries(null);

		preferences = getPreferenceScreen().getSharedPreferences();
	}

	@Override
	public void onBackPressed() 
	{
		startMainActivity("INTERNAL");
		finish();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) 
	{
		// A substring test on the pipe-joined names, so each of the four widget keys triggers a
		// widget refresh.
		if ("WIDGET_SIZE|TRANSPARENT_WIDGET|GRAY_WIDGET|DIAGONAL_PREVIEW".contains(key))
			FilterService.refreshWidget();
		
		updateSummaries(key);
	}

	/**
	 * These list preferences show their chosen entry as summary; updateSummary casts each to
	 * ListPreference.
	 */
	String[] widgetPrefKeys = new String[] { 
			"WIDGET_SIZE", 
			"WIDGET_CLICK",
			"WIDGET_LONG_CLICK", 
			"WIDGET_DOUBLE_CLICK", };
	
	void updateSummaries(String keyFilter) 
	{
		for (String key : widgetPrefKeys)
		{
			// A null filter updates all keys; a key outside the list updates none.
			if (keyFilter == null || key.equals(keyFilter))
				updateSummary(key);
		}
	}

	void updateSummary(String key) 
	{
		ListPreference pref = (ListPreference) getPreferenceScreen()
				.findPreference(key);
		// getEntry is the label of the selected value, so the summary reads what the user picked.
		pref.setSummary(pref.getEntry());
	}

	boolean started = false;
	/**
	 * Field initialisers run at construction, so this refers to the activity itself.
	 */
	Context context = this;
	protected boolean openingSystemSettings=false;
	private SharedPreferences preferences;

	@Override
	protected void onResume() 
	{
		super.onResume();
		// Cleared on return so the next pause that is not a settings trip closes the screen.
		openingSystemSettings=false;
		preferences.registerOnSharedPreferenceChangeListener(this);
		// commit writes synchronously, so the value is stored before the widget refresh below.
		preferences.edit().putBoolean("HALF_SCREEN", true).commit();
		FilterService.refreshWidget();
	}

	@Override
	protected void onPause() 
	{
		preferences.unregisterOnSharedPreferenceChangeListener(this);
		// Leaving for any other reason clears HALF_SCREEN, returns to the main screen with mode
		// INTERNAL and finishes, so this screen is not kept behind.
		if (!openingSystemSettings)
		{
			preferences.edit().putBoolean("HALF_SCREEN", false).commit();
			FilterService.refreshWidget();
			startMainActivity("INTERNAL");
			finish();
		}
		super.onPause();
		
		
	}

	private void startMainActivity(String mode) 
	{
		Intent i = new Intent(context, MainActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		i.putExtra("START_MODE", mode);
		context.startActivity(i);
	}

	
}
