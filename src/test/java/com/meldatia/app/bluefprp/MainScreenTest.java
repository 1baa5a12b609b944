/*
 * Checks the main activity: each control writes its preference, and running the pending service
 * starts afterwards shows whether the tint and widget windows follow. Each test begins with launch
 * and calls runService after any change that should reach the service; in windows(), index 0 is
 * the tint and index 1 is the widget. The tests also cover the overlay permission request and its
 * answers, the one-off conversion of an old widget setting, the colour editor dialog and the
 * brightness controls that write system settings.
 */
package com.meldatia.app.bluefprp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.ToggleButton;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends Phone {

	@Test
	public void launcherOpensMainScreenAndStartsFilter() {
		MainActivity main = launch();
		// The action bar's custom view is the filter's on/off toggle.
		ToggleButton toggle = (ToggleButton) main.getActionBar().getCustomView();
		assertTrue(toggle.isChecked());
		GridView grid = main.findViewById(R.id.gridFilter);
		// A first start shows 12 colours with cell 4 selected and the opacity bar at 30.
		assertEquals(12, grid.getAdapter().getCount());
		assertEquals(4, ((ColorGridAdapter) grid.getAdapter()).getSelectedPosition());
		assertEquals(30, ((SeekBar) main.findViewById(R.id.seekOpacity)).getProgress());

		runService();
		List<ImageView> windows = windows();
		assertEquals(2, windows.size());
		assertEquals(View.VISIBLE, windows.get(0).getVisibility());
		// The tint's background colour must be exactly the stored FILTER_COLOR.
		assertEquals(prefs.getInt("FILTER_COLOR", 0), ((ColorDrawable) windows.get(0).getBackground()).getColor());
		assertEquals(View.VISIBLE, windows.get(1).getVisibility());
	}

	@Test
	public void missingOverlayPermissionIsAskedForAfterTwoSeconds() {
		// The permission is refused before launch, so the request flow starts.
		ShadowSettings.setCanDrawOverlays(false);
		MainActivity main = launch();
		// While it waits, the activity shows its click guard.
		assertEquals(View.VISIBLE, main.findViewById(R.id.clickGuard).getVisibility());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// After one second there is still no dialog; the request comes only at the two-second
		// mark.
		assertNull(ShadowDialog.getLatestDialog());

		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		Intent systemScreen = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, systemScreen.getAction());
		// Without the permission, no service is started.
		assertNull(shadowOf(app).getNextStartedService());

		// refused: a toast says so
		shadowOf(main).receiveResult(systemScreen, Activity.RESULT_CANCELED, null);
		// The toast appears only after the result arrives and the looper is idled.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(main.getString(R.string.no_filter_permission), ShadowToast.getTextOfLatestToast());

		// granted on the second request: the filter starts
		main.findViewById(R.id.chkWidget).performClick();
		systemScreen = shadowOf(main).getNextStartedActivityForResult().intent;
		// The grant is set before the result is delivered, as the system screen would have done.
		ShadowSettings.setCanDrawOverlays(true);
		shadowOf(main).receiveResult(systemScreen, Activity.RESULT_OK, null);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		runService();
		assertEquals(2, windows().size());
	}

	@Test
	public void oldWidgetTypeIsMigratedOnce() {
		// Old value 2 must become a large, shown widget, and the old key must be removed.
		prefs.edit().putInt("WIDGET_TYPE", 2).commit();
		launch();
		assertEquals("large", prefs.getString("WIDGET_SIZE", ""));
		assertTrue(prefs.getBoolean("SHOW_WIDGET", false));
		assertFalse(prefs.contains("WIDGET_TYPE"));

		// Old value 0 must become a small, hidden widget; putting the key back shows that the
		// conversion runs whenever the key is present.
		prefs.edit().putInt("WIDGET_TYPE", 0).commit();
		launch();
		assertEquals("small", prefs.getString("WIDGET_SIZE", ""));
		assertFalse(prefs.getBoolean("SHOW_WIDGET", true));
	}

	@Test
	public void toggleSwitchesFilterOffAndOn() {
		MainActivity main = launch();
		runService();
		ToggleButton toggle = (ToggleButton) main.getActionBar().getCustomView();
		// Turning the filter off also writes 0 as FILTER_COLOR.
		toggle.performClick();
		assertFalse(prefs.getBoolean("FILTER_ON", true));
		assertEquals(0, prefs.getInt("FILTER_COLOR", -1));
		runService();
		assertEquals(View.GONE, windows().get(0).getVisibility());

		toggle.performClick();
		runService();
		assertTrue(prefs.getBoolean("FILTER_ON", false));
		assertEquals(View.VISIBLE, windows().get(0).getVisibility());
	}

	@Test
	public void gridTapChoosesColourAndRepaintsOverlay() {
		MainActivity main = launch();
		runService();
		GridView grid = main.findViewById(R.id.gridFilter);
		grid.performItemClick(grid.getChildAt(3), 3, 0);
		assertEquals(3, prefs.getInt("COLOR_INDEX", -1));
		assertEquals(3, ((ColorGridAdapter) grid.getAdapter()).getSelectedPosition());
		// The opacity bar starts at 30, which means 35 percent, so alpha is 35 * 255 / 100 = 89 by
		// integer division.
		int red = Color.argb(35 * 255 / 100, 255, 0, 0);
		assertEquals(red, prefs.getInt("FILTER_COLOR", 0));
		runService();
		assertEquals(red, ((ColorDrawable) windows().get(0).getBackground()).getColor());
	}

	@Test
	public void opacityBarSetsAlphaFrom5To80Percent() {
		MainActivity main = launch();
		SeekBar opacity = main.findViewById(R.id.seekOpacity);
		// The percentage is the progress plus 5: 75 gives 80 and alpha 204, 0 gives 5 and alpha
		// 12.
		opacity.setProgress(75);
		assertEquals(80, prefs.getInt("ALPHA_4", 0));
		assertEquals(80 * 255 / 100, Color.alpha(prefs.getInt("FILTER_COLOR", 0)));
		opacity.setProgress(0);
		assertEquals(5, prefs.getInt("ALPHA_4", 0));
		assertEquals(5 * 255 / 100, Color.alpha(prefs.getInt("FILTER_COLOR", 0)));
	}

	@Test
	public void colourEditorStoresColourAndDefaultRestoresPreset() {
		MainActivity main = launch();
		GridView grid = main.findViewById(R.id.gridFilter);
		// A long click on cell 2 opens the colour editor for that cell.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(2), 2, 0);
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		((SeekBar) picker.findViewById(R.id.blueSeekBar)).setProgress(255);
		assertEquals("0000FF", hexField(picker).getText().toString());
		// Clicking the guard is what makes the hex field editable, as the next test checks.
		picker.findViewById(R.id.clickGuard).performClick();
		// A four-digit entry is expected to set green to 255 and blue to 0 once Done is pressed.
		hexField(picker).setText("00ff");
		hexField(picker).onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(255, ((SeekBar) picker.findViewById(R.id.greenSeekBar)).getProgress());
		assertEquals(0, ((SeekBar) picker.findViewById(R.id.blueSeekBar)).getProgress());
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		// Saving stores the colour as lowercase hex under FILTER_2 and selects cell 2.
		assertEquals("#00ff00", prefs.getString("FILTER_2", ""));
		assertEquals(2, prefs.getInt("COLOR_INDEX", -1));
		assertEquals(Color.GREEN, cellColor(grid, 2));

		// editClicked opens the editor for the selected cell; its neutral button removes the
		// custom colour, and cell 2 shows black again.
		main.editClicked(null);
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
		assertFalse(prefs.contains("FILTER_2"));
		assertEquals(Color.BLACK, cellColor(grid, 2));
	}

	@Test
	public void emptyHexFieldRestoresShownColour() {
		// Clearing the field and pressing Done brings back the colour shown before, "7F3300", and
		// makes the field read-only again.
		launch().editClicked(null);
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		picker.findViewById(R.id.clickGuard).performClick();
		assertTrue(hexField(picker).isEnabled());
		hexField(picker).setText("");
		hexField(picker).onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("7F3300", hexField(picker).getText().toString());
		assertFalse(hexField(picker).isEnabled());
	}

	@Test
	public void brightnessBarAndAutoBoxWriteSystemBrightness() throws Exception {
		// MODE_ERRORED denies the write-settings permission, so touching the bar has to send the
		// user to the system screen.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
				AppOpsManager.OPSTR_WRITE_SETTINGS, app.getApplicationInfo().uid, app.getPackageName(),
				AppOpsManager.MODE_ERRORED);
		MainActivity main = launch();
		SeekBar bar = main.findViewById(R.id.seekBrightness);
		SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
		listener.onStartTrackingTouch(bar);
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS,
				shadowOf(main).getNextStartedActivityForResult().intent.getAction());
		// A second touch must not ask again.
		listener.onStartTrackingTouch(bar);
		assertNull(shadowOf(main).getNextStartedActivityForResult());
		// Progress 99 writes system brightness 100, so the brightness written is the progress plus
		// 1; the window then gets 100 / 255, and the preference keeps 99.
		bar.setProgress(99);
		listener.onStopTrackingTouch(bar);
		assertEquals(100, Settings.System.getInt(main.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
		assertEquals(100 / 255f, main.getWindow().getAttributes().screenBrightness, 0.001);
		assertEquals(99, prefs.getInt("BRIGHTNESS_4", 0));

		// at the bar's far left the box still keeps the screen lit
		bar.setProgress(0);
		// Progress 0 plus 1 gives brightness 1, and the box sets the mode to automatic.
		main.findViewById(R.id.chkAutoBright).performClick();
		assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC,
				Settings.System.getInt(main.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
		assertEquals(1, Settings.System.getInt(main.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
	}

	@Test
	public void widgetBoxHidesAndShowsWidget() {
		MainActivity main = launch();
		CheckBox box = main.findViewById(R.id.chkWidget);
		// Unchecking the box saves SHOW_WIDGET as false; the widget window then stays added but is
		// GONE.
		box.performClick();
		assertFalse(prefs.getBoolean("SHOW_WIDGET", true));
		assertFalse(box.isChecked());
		runService();
		assertEquals(View.GONE, windows().get(1).getVisibility());
		box.performClick();
		runService();
		assertEquals(View.VISIBLE, windows().get(1).getVisibility());
	}

	@Test
	public void previewBoxTurnsFilterOnAndShowsHalfWhileInFront() {
		prefs.edit().putBoolean("FILTER_ON", false).commit();
		MainActivity main = launch();
		// The preview box turns on half-screen preview and the filter, checks the toggle, and
		// gives the tint the diag picture.
		main.findViewById(R.id.chkPreview).performClick();
		assertTrue(prefs.getBoolean("ALLOW_HALF_SCREEN", false));
		assertTrue(prefs.getBoolean("FILTER_ON", false));
		assertTrue(((ToggleButton) main.getActionBar().getCustomView()).isChecked());
		runService();
		ImageView overlay = windows().get(0);
		assertEquals(R.drawable.diag, shadowOf(overlay.getDrawable()).getCreatedFromResId());

		// Pausing the activity clears the preview picture from the tint.
		activity.pause();
		runService();
		assertNull(windows().get(0).getDrawable());
	}

	private static EditText hexField(AlertDialog picker) {
		return picker.findViewById(R.id.txtHex);
	}

	private static int cellColor(GridView grid, int position) {
		// A fresh cell is built from the adapter, so the colour it shows reflects what the adapter
		// holds now rather than a view that may be stale.
		View cell = grid.getAdapter().getView(position, null, grid).findViewById(R.id.cell);
		return ((GradientDrawable) cell.getBackground()).getColor().getDefaultColor();
	}
}
