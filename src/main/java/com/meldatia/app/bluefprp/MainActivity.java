/*
 * Hosts the screen that controls a color overlay filter and relays every change to FilterService
 * through shared preferences and service intents. Depending on the START_MODE extra, onCreate
 * either does one job and finishes or builds the full interface. Those one-shot jobs are scheduled
 * start/stop, toggling, or a settings refresh. In the interface, the toggle, color grid, opacity
 * and brightness bars and timer dialogs each write preferences and then call updateFilterService
 * or saveAndApplyColor, which store FILTER_COLOR and start the service. Timer slots live in
 * TIMER_0 to TIMER_3 and are scheduled through AlarmUtils. Overlay and write-settings permissions
 * are requested through system settings screens, with flags that prevent duplicate requests.
 */
package com.meldatia.app.bluefprp;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Locale;

/**
 * An Activity whose fields mirror stored preferences: filterEnabled is FILTER_ON, colorIndex is
 * COLOR_INDEX or the override, alphaValue is ALPHA_<colorIndex> and filterColor is
 * FILTER_<colorIndex> or the preset. Methods keep each field and its preference in step before
 * telling the service.
 */
@SuppressLint("NewApi")
public class MainActivity extends Activity {

	Context context = this;

	SharedPreferences prefs;
	NotificationManager notificationManager;

	private TextView timerText;

	private ToggleButton filterToggle;
	private SeekBar alphaSeekBar;
	private SeekBar brightnessSeekBar;
	private CheckBox autoBrightCheckBox;
	private GridView filterGrid;

	private boolean internalStart;
	private boolean exitApp;
	private boolean filterEnabled;
	private String onLabel;
	private String offLabel;

	private CheckBox widgetCheckBox;
	private CheckBox previewCheckBox;

	final int maxAlpha = 255;
	final int minAlpha = 1;

	/**
	 * Twelve default colors, one per grid cell; an index into this array is the color index used
	 * in every FILTER_, ALPHA_ and BRIGHTNESS_ key. The grid shows them in 12 / 2 = 6 columns, so
	 * two rows.
	 */
	String[] presetColors = new String[] {
			"#CBC0B5", "#FFFF00", "#000000", "#FF0000", "#7F3300", "#AAFF00",
			"#FF9933", "#FF7FB6",
			"#448800", "#A0A000",
			"#C96600", "#666600" };

	String filterColor;
	int alphaValue, colorIndex;

	String defaultTimeTag = "DEF";
	ColorPickerDialog colorPicker;

	/**
	 * Color index forced by a timer slot or alarm, or -1 when none; while above -1,
	 * loadPreferences uses it instead of COLOR_INDEX.
	 */
	private int overrideColorIndex = -1;

	private boolean halfScreenAllowed;
	/**
	 * True while the overlay permission dialog is pending, so onPause and onResume skip restarting
	 * the service; cleared one second after the settings screen returns.
	 */
	private boolean permissionGuard = false;

    /**
     * Set while the overlay settings screen is open so repeated calls do not launch it twice;
     * reset in onActivityResult.
     */
    boolean overlayRequested = false;
    public static int overlayRequestCode = 101;

	boolean settingsRequested = false;
	public static int settingsRequestCode = 100;

	/**
	 * Set just before opening SettingsActivity so that the following onPause keeps HALF_SCREEN as
	 * it is.
	 */
	private boolean openingSettings = false;

	/**
	 * Marks that timer slots were saved or deleted; on exit this makes onExitRequested recompute
	 * the filter state from the schedule.
	 */
	protected boolean timersChanged = false;

	int brightness;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// One-time migration of WIDGET_TYPE to the newer keys: 0 becomes small and hidden, 2
		// becomes large and shown, any other value small and shown. Removing the old key
		// afterwards keeps the migration from running again.
		if (prefs.contains("WIDGET_TYPE")) {
			int oldWidgetType = prefs.getInt("WIDGET_TYPE",
					0);
			if (oldWidgetType == 0) {
				savePrefString("WIDGET_SIZE",
						"small");
				savePrefBoolean("SHOW_WIDGET", false);
			} else {
				savePrefString(
						"WIDGET_SIZE",
						oldWidgetType == 2 ? "large"
								: "small");
				savePrefBoolean("SHOW_WIDGET", true);
			}

			prefs.edit().remove("WIDGET_TYPE").commit();
		}

		super.onCreate(savedInstanceState);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// manage intent
		Intent intent = getIntent();
		String startMode = intent
				.getStringExtra("START_MODE");

		// A pending pause flag is consumed here so it affects only this one start.
		boolean fromPause = prefs.getBoolean("PAUSE_MODE", false);
		if (fromPause)
			savePrefBoolean("PAUSE_MODE", false);

		exitApp = prefs.getBoolean("EXIT_APP", false);

		// Each mode other than INTERNAL finishes before the layout is inflated, so in those paths
		// no view field is set and filterToggle stays null.
		if (startMode != null) {

			if (startMode.equals("AUTO")
					|| startMode.equals("ALARM")) {

				// we were called from an alarm
				if (exitApp && !fromPause) {
					finish(); // end app immediately
					return;
				}

				if (startMode.equals("AUTO"))
					applyScheduledFilter();
				else {
					// The alarm's color index is stored before toggleFilter, whose loadPreferences
					// reads it back. An extra of 3 therefore makes colorIndex 3 instead of
					// COLOR_INDEX.
					overrideColorIndex = intent.getIntExtra(
							"OVERRIDE_COLOR_INDEX",
							-1);
					savePrefInt("OVERRIDE_COLOR_INDEX",
							overrideColorIndex);
				}
				// false means no inversion: preferences are reloaded and pushed to the service
				// with HALF_SCREEN off, keeping FILTER_ON as applyScheduledFilter or the stored
				// state left it.
				toggleFilter(false);
				finish();
				return;

			} else if (startMode.equals("TOGGLE")) {
				toggleFilter(true);
				finish();
				return;
			} else if (startMode.equals("SETTINGS")) {
				loadPreferences();
				updateFilterService();
				finish();
				return;
			} else if (startMode.equals("INTERNAL")) {
				// called from interior
				internalStart = true;
			}
		}

		// Opening the full interface clears the exit option, so later alarm starts run normally
		// until it is set again.
		savePrefBoolean("EXIT_APP", false);

		setTheme(R.style.AppTheme);
		setContentView(R.layout.activity_main);

		timerText = (TextView) findViewById(R.id.txtTimer);
		alphaSeekBar = (SeekBar) findViewById(R.id.seekOpacity);
		filterGrid = (GridView) findViewById(R.id.gridFilter);

		widgetCheckBox = (CheckBox) findViewById(R.id.chkWidget);
		previewCheckBox = (CheckBox) findViewById(R.id.chkPreview);

		// add on / off button to action bar
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(actionBar.getDisplayOptions() | ActionBar.DISPLAY_SHOW_CUSTOM);

		filterToggle = new ToggleButton(this);

		onLabel = filterToggle.getTextOn().toString();
		offLabel = filterToggle.getTextOff().toString();

		String appLanguage = Locale.getDefault().getLanguage();
		// For a French default locale the stock toggle texts are replaced; these labels are also
		// used in the timer texts and dialogs.
		if (appLanguage.startsWith("fr")) {
			onLabel = "D\u00e9but";
			offLabel = "Fin";
		}

		// Must run before the toggle is checked and before refreshControls, which read
		// filterEnabled, alphaValue and colorIndex.
		loadPreferences();

		ActionBar.LayoutParams params = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT,
				Gravity.RIGHT | Gravity.CENTER_VERTICAL);

		filterToggle.setLayoutParams(params);
		filterToggle.setChecked(filterEnabled);

		AlarmUtils.updateToggleLook(filterToggle);

		actionBar.setCustomView(filterToggle);

		filterToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleFilterClicked(v);
			}
		});

		// controls set up
		alphaSeekBar.setMax(75);

		// Runs before the seek bar listener is attached, so its setProgress call stores and sends
		// nothing.
		refreshControls();

		filterGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				selectFilter(position);
			}
		});

		filterGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A long press first makes the cell current, then opens the color editor for it.
				selectFilter(position);
				editColor(position);
				return true;
			}
		});

		alphaSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar arg0) {
						saveAndApplyColor();
					}

					@Override
					public void onStartTrackingTouch(SeekBar arg0) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// Example: progress 30 gives alphaValue 35, saved as ALPHA_<colorIndex>
						// and applied immediately. Because setProgress from updateAlphaSeekBar
						// also fires this, a color change re-saves the same value.
						alphaValue = 5 + progress;
						savePrefInt("ALPHA_"
								+ Integer.toString(colorIndex), alphaValue);
						saveAndApplyColor();
					}
				});

		brightnessSeekBar = (SeekBar) findViewById(R.id.seekBrightness);
		// Max 254 so that setBrightness(1 + progress) covers 1 to 255 and never sends 0.
		brightnessSeekBar.setMax(254);

		// Falls back to 1 when the system brightness cannot be read.
		brightness = 1;
		try {
			brightness = Settings.System.getInt(getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS);
		} catch (Exception e) {
		}

		autoBrightCheckBox = (CheckBox) findViewById(R.id.chkAutoBright);
		boolean autoBrightness = isAutoBrightness();

		autoBrightCheckBox.setChecked(autoBrightness);
		// Set before the listener below is attached, so this initial position writes no system
		// setting.
		brightnessSeekBar.setProgress(brightness);

		brightnessSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// Touching the bar starts the write-settings permission flow if needed;
						// moves without it are swallowed inside setBrightness.
						requestWriteSettingsPermission();
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// The chosen brightness is stored per color index, in the same way as the
						// alpha value.
						savePrefInt("BRIGHTNESS_"
								+ Integer.toString(colorIndex),
								brightnessSeekBar.getProgress());
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						setBrightness(1 + progress);
					}
				});

		// The activity is in front here, so HALF_SCREEN is stored as true; onPause stores false
		// again.
		savePrefBoolean("HALF_SCREEN", true);
		// When the exit option was set and the user opened the app directly, the filter state is
		// recomputed from the active timer slot.
		if (exitApp && !internalStart)
			// user choose to end app completely
			applyScheduledFilter();

		// on Xiaomi phones, offer to add this app to the auto-start list
		showXiaomiAutoStartPrompt();

		// Without overlay permission the dialog is shown after 2 seconds while the clickGuard view
		// blocks touches. The service is started only once permission exists.
		if (!hasOverlayPermission()) {
			// postpone dialog for 2 sec
			permissionGuard = true;

			findViewById(R.id.clickGuard).setVisibility(View.VISIBLE);

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					new AlertDialog.Builder(context)
							.setIcon(R.drawable.ic_launcher)
							.setTitle(R.string.app_name)
							.setMessage(R.string.permission_required)
							.setCancelable(false)
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											requestOverlayPermission();
										}
									}).show();
					findViewById(R.id.clickGuard).setVisibility(View.GONE);
				}
			}, 2000);
		} else
			updateFilterService();

		// Schedules every stored timer slot on every full start of the screen.
		AlarmUtils.scheduleAll(prefs, context);
	}

	private boolean hasOverlayPermission() {
		// Below Android M overlays need no runtime grant, so the check passes there.
		return android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M
				|| Settings.canDrawOverlays(this);
	}

	/**
	 * Returns true only when overlays are allowed. Otherwise it opens the system overlay settings
	 * screen once, while overlayRequested is false, and returns false, so callers skip starting
	 * the service.
	 */
	public boolean requestOverlayPermission() {
		if (!hasOverlayPermission()) {
			if (!overlayRequested) {
				overlayRequested = true;
				Intent intent = new Intent(
						Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
						Uri.parse("package:" + getPackageName()));
				startActivityForResult(intent, overlayRequestCode);
			}
			return false;
		}

		return true;
	}

	/**
	 * Same pattern for system settings writes, needed by setAutoBrightness and setBrightness.
	 * Below M it always returns true.
	 */
	public boolean requestWriteSettingsPermission() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			if (!Settings.System.canWrite(this)) {
				if (!settingsRequested) {
					settingsRequested = true;

					Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS,
							Uri.parse("package:" + getPackageName()));
					startActivityForResult(intent, settingsRequestCode);
				}

				return false;
			}
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The one-second delay is before the overlay permission is checked. A granted overlay
		// leads straight to the write-settings request and a service start, while a refusal only
		// shows a toast.
		if (requestCode == overlayRequestCode) {
			// wait 1 sec before checking for the permission
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					overlayRequested = false;
					permissionGuard = false;
					if (!Settings.canDrawOverlays(context)) {
						showToast(getString(R.string.no_filter_permission));
					} else {
						requestWriteSettingsPermission();
						updateFilterService();
					}
				}
			}, 1000);
		} else if (requestCode == settingsRequestCode) {
			settingsRequested = false;
			if (!Settings.System.canWrite(this)) {
				showToast(getString(R.string.no_settings_permission));
			}
		}
	}

	/**
	 * Selecting a cell persists COLOR_INDEX, moves the grid highlight, loads that color's own
	 * alpha into the bar and applies the result, which also clears any override.
	 */
	protected void selectFilter(int position) {
		colorIndex = position;
		filterColor = loadFilterColor(colorIndex);
		savePrefInt("COLOR_INDEX", colorIndex);
		ColorGridAdapter adapter = (ColorGridAdapter) filterGrid.getAdapter();
		adapter.setSelectedPosition(colorIndex);
		updateAlphaSeekBar();
		saveAndApplyColor();
	}

	protected void updateAlphaSeekBar() {
		alphaValue = loadAlpha(colorIndex);
		// Inverse of onProgressChanged: an alpha of 35 puts the bar at 30.
		alphaSeekBar.setProgress(alphaValue - 5);
	}

	/**
	 * Returns false both for manual mode and when the setting cannot be read.
	 */
	protected boolean isAutoBrightness() {
		try {
			return Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC == Settings.System
					.getInt(getContentResolver(),
							Settings.System.SCREEN_BRIGHTNESS_MODE);
		} catch (Exception e) {
		}
		return false;
	}

	public void chkAutoBrightClicked(View view) {
		boolean autoMode = autoBrightCheckBox.isChecked();
		setAutoBrightness(autoMode);
		// Reapplies the bar's brightness after switching mode so the screen matches the bar.
		setBrightness(1 + brightnessSeekBar.getProgress());
	}

	@Override
	protected void onPause() {
		super.onPause();

		// While the permission dialog is pending, lifecycle changes must not start the service.
		if (permissionGuard)
			return;

		if (!openingSettings) {
			savePrefBoolean("HALF_SCREEN", false);
			updateFilterService();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (permissionGuard)
			return;

		savePrefBoolean("HALF_SCREEN", true);
		updateFilterService();
	}

	public void settingsClicked(View view) {
		// Finishing right after starting SettingsActivity means this instance leaves, with
		// HALF_SCREEN left as it was because of openingSettings.
		openingSettings = true;
        Intent intent = new Intent(context, SettingsActivity.class);
		startActivity(intent);
		finish();
	}

	private void showXiaomiAutoStartPrompt() {
		// XIAOMI_FIX is set before the manufacturer test, so the prompt is considered at most once
		// per installation, and only on matching devices.
		if (!prefs.getBoolean("XIAOMI_FIX", false)) {
			savePrefBoolean("XIAOMI_FIX", true);
			if (Build.MANUFACTURER.equalsIgnoreCase("xiaomi")) {

				new AlertDialog.Builder(context)
						.setIcon(R.drawable.ic_launcher)
						.setTitle(R.string.add_to_auto_start)
						.setMessage(
								String.format(
										getString(R.string.xiaomi_phone_detected),
										getString(R.string.app_name)))
						.setCancelable(false)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// The target settings screen may not exist on a device;
										// the failure is caught and reported with a toast.
										try {
											Intent intent = new Intent();
											intent.setComponent(new ComponentName(
													"com.miui.securitycenter",
													"com.miui.permcenter.autostart.AutoStartManagementActivity"));
											startActivity(intent);
										} catch (Exception e) {
											showToast(getString(R.string.unable_to_open_mi));
										}
									}
								}).setNegativeButton("CANCEL", null)
						.show();
			}
		}
	}

	/**
	 * Returns the user's custom hex string for a cell, or its preset. The index must be within 0
	 * to 11, or the preset lookup throws.
	 */
	private String loadFilterColor(int index) {
		return prefs.getString("FILTER_"
				+ Integer.toString(index), presetColors[index]);
	}

	private String[] loadFilterColors() {
		String[] colorList = new String[presetColors.length];
		for (int i = 0; i < presetColors.length; i++) {
			colorList[i] = loadFilterColor(i);
		}
		return colorList;
	}

	/**
	 * FILTER_ON defaults to true and COLOR_INDEX to 4; ALPHA_<index> defaults to 35 via loadAlpha.
	 * An active override index wins over COLOR_INDEX.
	 */
	private void loadPreferences() {
		filterEnabled = prefs.getBoolean("FILTER_ON", true);

		overrideColorIndex = prefs.getInt("OVERRIDE_COLOR_INDEX",
				-1);

		colorIndex = overrideColorIndex > -1 ? overrideColorIndex : prefs
				.getInt("COLOR_INDEX",
						4);

		alphaValue = loadAlpha(colorIndex);
		filterColor = loadFilterColor(colorIndex);
	}

	int loadAlpha(int index) {
		return prefs.getInt(
				"ALPHA_" + Integer.toString(index),
				35);
	}

	/**
	 * Opens the picker starting from the stored color, or the preset if the stored string cannot
	 * be parsed. The first listener saves the picked hex color for this cell. The second removes
	 * the custom color so the cell reverts to its preset. Both rebuild the grid adapter so the
	 * cell repaints, then apply.
	 */
	protected void editColor(final int position) {
		int currentColor = parseColorSafe(loadFilterColor(position),
				presetColors[position]);

		colorPicker = new ColorPickerDialog(this, Color.red(currentColor),
				Color.green(currentColor), Color.blue(currentColor),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						colorIndex = position;
						savePrefInt("COLOR_INDEX", colorIndex);
						filterColor = colorPicker.getHexColor();
						savePrefString("FILTER_" + colorIndex,
								filterColor);
						ColorGridAdapter adapter = new ColorGridAdapter(
								context, loadFilterColors(), colorIndex);
						filterGrid.setAdapter(adapter);
						saveAndApplyColor();
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						colorIndex = position;
						savePrefInt("COLOR_INDEX", colorIndex);
						filterColor = presetColors[colorIndex];
						prefs.edit()
								.remove("FILTER_" + colorIndex)
								.commit();
						ColorGridAdapter adapter = new ColorGridAdapter(
								context, loadFilterColors(), colorIndex);
						filterGrid.setAdapter(adapter);
						saveAndApplyColor();
					}
				});
		colorPicker.show();
	}

	public void editClicked(View view) {
		editColor(colorIndex);
	}

	private void refreshWidgetCheckBox() {
		boolean showWidget = prefs.getBoolean(
				"SHOW_WIDGET", true);
		widgetCheckBox.setChecked(showWidget);
	}

	/**
	 * Flips SHOW_WIDGET, whose default is true, then updates the check box and service.
	 */
	public void widgetClicked(View view) {
		savePrefBoolean(
				"SHOW_WIDGET",
				!prefs.getBoolean("SHOW_WIDGET", true));
		refreshWidgetCheckBox();
		updateFilterService();
	}

	/**
	 * Turns a percent alpha into a packed ARGB int; example: 35 gives 35 * 255 / 100 = 89 with
	 * integer division. A disabled filter yields 0, a fully transparent color. Color.parseColor
	 * throws on a malformed string.
	 */
	private int withAlpha(String color, int alpha) {
		if (!filterEnabled) {
			return 0;
		}
		int baseColor = Color.parseColor(color);
		return Color.argb(alpha * 255 / 100, Color.red(baseColor),
				Color.green(baseColor), Color.blue(baseColor));
	}

	/**
	 * Used where a stored custom string may not parse; the default must itself be valid.
	 */
	private int parseColorSafe(String color, String defaultColor) {
		try {
			return Color.parseColor(color);
		} catch (Exception e) {
		}
		return Color.parseColor(defaultColor);
	}

	/**
	 * Repaints every control from the fields and preferences; it starts no service.
	 */
	private void refreshControls() {
		filterToggle.setChecked(filterEnabled);
		AlarmUtils.updateToggleLook(filterToggle);
		alphaSeekBar.setProgress(alphaValue - 5);
		filterGrid.setNumColumns(presetColors.length / 2);
		ColorGridAdapter adapter = new ColorGridAdapter(this,
				loadFilterColors(), colorIndex);
		filterGrid.setAdapter(adapter);
		updateTimerText();
		refreshWidgetCheckBox();
		loadPreviewState();
	}

	/**
	 * Shows one line per stored slot that is enabled and has both times, in green and red, or the
	 * timer-off text when none qualifies.
	 */
	private void updateTimerText() {
		ArrayList<String> text = new ArrayList<String>();
		for (int i = 0; i < 4; i++) {
			String timerValue = prefs.getString("TIMER_" + i,
					"");
			if (timerValue.isEmpty())
				continue;
			TimeSlot ts = new TimeSlot(timerValue);
			TimeOfDay fromTime = ts.getStart();
			TimeOfDay toTime = ts.getEnd();
			if ((fromTime != null) && (toTime != null) && ts.isEnabled()) {
				text.add("<font color='#006600'>" + onLabel + " "
						+ fromTime.formatForDisplay(context)
						+ "</font>&nbsp;&nbsp;|&nbsp;&nbsp;<font color='#990000'>"
						+ offLabel + " " + toTime.formatForDisplay(context)
						+ "</font>");
			}
		}

		if (text.isEmpty())
			timerText.setText(Html.fromHtml("<font color='#990000'>"
					+ getString(R.string.timer_off) + "</font>"));
		else
			timerText.setText(Html.fromHtml(TextUtils.join("<br>", text)));
	}

	/**
	 * Acts only while AlarmUtils reports an active timer; otherwise FILTER_ON is left as stored. A
	 * slot found turns the filter on, with its color only when overridden; no slot turns it off.
	 */
	private void applyScheduledFilter() {
		if (AlarmUtils.hasActiveTimer(prefs)) {
			TimeSlot ts = AlarmUtils.findActiveTimeSlot(prefs);
			if (ts != null) {
				// The slot's forced color index is used only when its override box was checked.
				overrideColorIndex = ts.isColorOverridden() ? ts.getColorIndex()
						: -1;
				savePrefInt("OVERRIDE_COLOR_INDEX",
						overrideColorIndex);
				filterEnabled = true;
			} else
				filterEnabled = false;

			savePrefBoolean("FILTER_ON", filterEnabled);

			if (filterToggle != null) {
				// the toggle does not exist yet when called before the layout is set
				filterToggle.setChecked(filterEnabled);
				AlarmUtils.updateToggleLook(filterToggle);
			}
		}
	}

	private void setAutoBrightness(boolean isAutoBrightness) {
		try {
			Settings.System.putInt(
					getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS_MODE,
					isAutoBrightness ? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
							: Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		} catch (Exception e) {
		}
	}

	/**
	 * The system write and the window attribute share one try, so if the write throws, the window
	 * brightness is left unchanged too. Example: 128 gives screenBrightness 128 / 255, about 0.5.
	 */
	private void setBrightness(int value) {
		try {
			Settings.System
					.putInt(getContentResolver(),
							Settings.System.SCREEN_BRIGHTNESS, value);
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.screenBrightness = (float) value / 255;
			getWindow().setAttributes(lp);
		} catch (Exception e) {
		}
	}

	private String formatTime(TimeOfDay time) {
		return time.formatForDisplay(context);
	}

	/**
	 * The tag of the tapped text view holds a TimeOfDay string and seeds the picker. The custom
	 * title shows the on label for txtFrom and the off label for any other view.
	 */
	public void pickTime(View view) {
		final TextView timeView = (TextView) view;
		TimeOfDay time = new TimeOfDay(timeView.getTag().toString());
		boolean is24 = true;
		TimePickerDialog tpd = new TimePickerDialog(context,
				new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker arg0, int hourOfDay,
							int minute) {
						setTimeText(timeView, new TimeOfDay(defaultTimeTag,
								hourOfDay, minute));
					}
				}, time.getHour(), time.getMinute(), is24);

		// add 'auto' title to init times picker
		View vTitle = View.inflate(context, R.layout.auto_title, null);
		TextView tAutoTitle = (TextView) vTitle.findViewById(R.id.txtAutoTitle);
		tAutoTitle.setText(view.getId() == R.id.txtFrom ? onLabel : offLabel);
		tpd.setCustomTitle(vTitle);

		tpd.show();
	}

	/**
	 * The tag, not the displayed text, is what the timer editor parses on OK, so both must be
	 * updated together.
	 */
	private void setTimeText(TextView textView, TimeOfDay time) {
		textView.setText(formatTime(time));
		textView.setTag(time.toString());
	}

	/**
	 * Builds four labels, one per slot. Empty slots show only their number; stored ones add a
	 * disabled mark when off and their start and end times.
	 */
	private Spanned[] buildTimerLabels() {
		Spanned[] items = new Spanned[4];
		for (int i = 0; i < 4; i++) {
			String timerValue = prefs.getString("TIMER_" + i,
					"");
			if (timerValue.equals(""))
				items[i] = Html.fromHtml("<b>" + getString(R.string.timer)
						+ " #" + (1 + i) + "</b>");
			else {
				TimeSlot ts = new TimeSlot(timerValue);
				TimeOfDay fromTime = ts.getStart();
				TimeOfDay toTime = ts.getEnd();
				items[i] = Html.fromHtml("<b>" + getString(R.string.timer)
						+ " #" + (1 + i) + "</b>"
						+ (ts.isEnabled() ? "" : " [" + getString(R.string.disabled) + "]")
						+ "<br>" + onLabel + " " + fromTime.formatForDisplay(context)
						+ "&nbsp;&nbsp;|&nbsp;&nbsp;" + offLabel
						+ " " + toTime.formatForDisplay(context));
			}
		}
		return items;
	}

	private void showTimerSelector() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setIcon(R.drawable.clock)
				.setTitle(R.string.select_time_slot)
				.setItems(buildTimerLabels(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						editTimer(which);
					}

				}).setPositiveButton(android.R.string.cancel, null);

		// The delete-all button is added only when at least one slot is stored.
		boolean atLeastOneTimer = false;
		for (int i = 0; i < 4; i++) {
			String timer = prefs.getString("TIMER_" + i, "");
			if (!timer.isEmpty()) {
				atLeastOneTimer = true;
				break;
			}
		}

		if (atLeastOneTimer) {
			builder.setNegativeButton(R.string.delete_all,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							new AlertDialog.Builder(context)
									.setIcon(R.drawable.ic_warning)
									.setTitle(R.string.confirm_delete)
									.setMessage(R.string.delete_timers)
									.setPositiveButton(android.R.string.ok, null)
									.setNegativeButton(R.string.delete_all,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													SharedPreferences.Editor editor = prefs
															.edit();
													for (int i = 0; i < 4; i++) {
														editor.remove("TIMER_"
																+ i);
													}
													editor.commit();
													updateTimerText();
													AlarmUtils
															.scheduleAll(prefs, context);
													timersChanged = true;
												}
											}).show()
									.setOnDismissListener(
											new DialogInterface.OnDismissListener() {
												@Override
												public void onDismiss(
														DialogInterface dialog) {
													showTimerSelector();
												}
											});
						}
					});
		}

		AlertDialog dialog = builder.create();
		AlarmUtils.fixDialogButtons(dialog);

		dialog.show();
	}

	/**
	 * Fills the editor with 18:00 to 06:00, enabled, no override and the current color, then
	 * replaces these with any stored slot values. The grid is shown only while the override box is
	 * checked.
	 */
	private void editTimer(final int position) {

		ScrollView scrollView = (ScrollView) View.inflate(context,
				R.layout.time_editor, null);

		final TextView txtFrom = (TextView) scrollView
				.findViewById(R.id.txtFrom);
		final TextView txtTo = (TextView) scrollView.findViewById(R.id.txtTo);

		TextView txtAutoOn = (TextView) scrollView.findViewById(R.id.txtAutoOn);
		TextView txtAutoOff = (TextView) scrollView
				.findViewById(R.id.txtAutoOff);
		txtAutoOn.setText(onLabel);
		txtAutoOff.setText(offLabel);

		final CheckBox chkDisable = (CheckBox) scrollView
				.findViewById(R.id.chkDisable);

		final CheckBox chkOverride = (CheckBox) scrollView
				.findViewById(R.id.chkOverride);

		final GridView gridFilter = (GridView) scrollView
				.findViewById(R.id.gridFilter);

		gridFilter.setNumColumns(presetColors.length / 2);

		final ColorGridAdapter adapter = new ColorGridAdapter(context,
				loadFilterColors(), colorIndex);
		gridFilter.setAdapter(adapter);
		gridFilter
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int cellPosition, long id) {
						adapter.setSelectedPosition(cellPosition);
					}
				});

		chkOverride
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						gridFilter
								.setVisibility(isChecked ? View.VISIBLE : View.GONE);
					}
				});

		String timerValue = prefs.getString("TIMER_" + position,
				"");

		setTimeText(txtFrom, new TimeOfDay(defaultTimeTag, 18, 0));
		setTimeText(txtTo, new TimeOfDay(defaultTimeTag, 6, 0));
		chkDisable.setChecked(false);
		chkOverride.setChecked(false);

		adapter.setSelectedPosition(colorIndex);

		if (!timerValue.isEmpty()) {
			TimeSlot ts = new TimeSlot(timerValue);
			TimeOfDay fromTime = ts.getStart();
			TimeOfDay toTime = ts.getEnd();
			if (fromTime != null)
				setTimeText(txtFrom, fromTime);
			if (toTime != null)
				setTimeText(txtTo, toTime);
			chkDisable.setChecked(!ts.isEnabled());
			chkOverride.setChecked(ts.isColorOverridden());
			adapter.setSelectedPosition(ts.getColorIndex());
		}

		gridFilter.setVisibility(chkOverride.isChecked() ? View.VISIBLE
				: View.GONE);

		AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(
						getString(R.string.timer) + " #" + (1 + position)
								+ ": " + getString(R.string.set_active_period))
				.setIcon(R.drawable.clock)
				.setView(scrollView)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								String start = txtFrom.getTag().toString();
								String stop = txtTo.getTag().toString();
								// Equal start and end tags are rejected and the editor opens again
								// for the same slot.
								if (start.equals(stop)) {
									showToast(getString(R.string.start_and_stop_time));
									editTimer(position);
								} else {
									// The slot keeps the grid's selected index even when override
									// is off; only isColorOverridden decides whether it is used.
									TimeSlot ts = new TimeSlot(new TimeOfDay(
											start), new TimeOfDay(stop),
											!chkDisable.isChecked(), chkOverride
													.isChecked(), adapter
													.getSelectedPosition());

									savePrefString("TIMER_"
											+ position, ts.toString());
									updateTimerText();
									AlarmUtils.scheduleTimer(prefs, context,
											position);
									timersChanged = true;
								}
							}
						})
				.setNeutralButton(R.string.delete,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								prefs.edit()
										.remove("TIMER_"
												+ position).commit();
								updateTimerText();
								AlarmUtils.cancelTimer(context, position);
								timersChanged = true;
							}
						}).setNegativeButton(android.R.string.cancel, null)
				.create();

		// show timer selector again when dialog is closed
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				showTimerSelector();
			}
		});

		AlarmUtils.fixDialogButtons(dialog);

		dialog.show();
	}

	public void txtTimerClicked(View view) {
		showTimerSelector();
	}

	/**
	 * Reloads preferences first, so values written by other code paths, such as an alarm override,
	 * are applied. Inverting also persists the new FILTER_ON.
	 */
	private void toggleFilter(boolean mustInvert) {
		loadPreferences();
		savePrefBoolean("HALF_SCREEN", false);
		if (mustInvert) {
			filterEnabled = !filterEnabled;
			savePrefBoolean("FILTER_ON", filterEnabled);
		}
		updateFilterService();
	}

	private void saveAndApplyColor() {
		// Picking or changing a color manually ends any timer or alarm color override.
		savePrefInt("OVERRIDE_COLOR_INDEX",
				-1);
		savePrefInt("FILTER_COLOR",
				withAlpha(filterColor, alphaValue));
		// ask the running service to refresh its color
		Intent intent = new Intent(getApplicationContext(), FilterService.class);
		intent.putExtra("UPDATE_COLOR", true);
		startService(intent);
	}

	private void updateFilterService() {

		// FILTER_COLOR is written before the permission check, so it is stored even when the
		// service is not started.
		savePrefInt("FILTER_COLOR",
				withAlpha(filterColor, alphaValue));
		boolean hasPermission = requestOverlayPermission();

		if (hasPermission) {

			ContextCompat.startForegroundService(context, new Intent(context,
					FilterService.class));
		}
	}

	private void onExitRequested() {
		// Saved or deleted slots can change what should be active now, so the schedule is
		// re-evaluated before the final push.
		if (timersChanged)
            // timers settings changed; reapply them
			applyScheduledFilter();

		toggleFilter(false);

		// finish the activity & leave the FilterService running in background
		finish();
	}

	public void previewClicked(View view) {
		// toggle the half screen preview setting
		savePrefBoolean("ALLOW_HALF_SCREEN", !halfScreenAllowed);
		// halfScreenAllowed still holds the old value, so false here means the preview was just
		// turned on.
		if (!halfScreenAllowed && !filterEnabled) {
			// turn filter on
			filterEnabled = !filterEnabled;
			filterToggle.setChecked(filterEnabled);
			AlarmUtils.updateToggleLook(filterToggle);
			savePrefBoolean("FILTER_ON", filterEnabled);
		}
		// Re-reads ALLOW_HALF_SCREEN, so halfScreenAllowed and the check box take the value just
		// saved.
		loadPreviewState();
		updateFilterService();
	}

	private void loadPreviewState() {
		halfScreenAllowed = prefs.getBoolean("ALLOW_HALF_SCREEN", false);
		previewCheckBox.setChecked(halfScreenAllowed);
	}

	private void showToast(CharSequence text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	public void doNothing(View view) {
	}

	public void toggleFilterClicked(View view) {
		// A manual toggle clears timersChanged so that exiting does not reapply the schedule over
		// the user's choice.
		if (view != null) {
			// a click on the view discards the pending timer change flag
			timersChanged = false;
		}
		filterEnabled = filterToggle.isChecked();
		AlarmUtils.updateToggleLook(filterToggle);
		savePrefBoolean("FILTER_ON", filterEnabled);
		updateFilterService();
	}

	@Override
	public void onBackPressed() {
		onExitRequested();
	}

	// shared preferences helpers
	private void savePrefString(String key, String value) {
		// commit writes synchronously, so each value is stored before the following line starts
		// the service or reads it back.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.commit();
	}

	private void savePrefBoolean(String key, Boolean value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	private void savePrefInt(String key, int value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, value);
		editor.commit();
	}
}
