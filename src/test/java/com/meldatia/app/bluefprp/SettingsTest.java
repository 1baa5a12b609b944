/*
 * Checks the settings screen and its effect on the running service. openSettings launches the main
 * screen, clicks settings and runs the service so both windows exist, then starts the settings
 * activity the app asked for. overlayPicture reports the tint's image as a resource id, or 0 when
 * the tint has no image, which is how the tests see whether the preview is shown. The tests cover
 * live changes to the widget, leaving the screen, clear and exit, and an entry that only some
 * phones get.
 */
package com.meldatia.app.bluefprp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.preference.ListPreference;
import android.view.WindowManager;
import android.widget.ImageView;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@SuppressWarnings("deprecation")
public class SettingsTest extends Phone {

	SettingsActivity openSettings() {
		launch().settingsClicked(null);
		// The service has to run before the settings activity, so that windows() already holds the
		// tint and the widget.
		runService();
		return (SettingsActivity) runActivities();
	}

	int overlayPicture() {
		ImageView overlay = windows().get(0);
		// 0 stands for no image, so a test can compare it with a resource id.
		return overlay.getDrawable() == null ? 0 : shadowOf(overlay.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void settingsChangesReachTheRunningWidget() {
		// Half-screen preview is on, so while the settings are in front the tint shows the diag
		// picture.
		prefs.edit().putBoolean("ALLOW_HALF_SCREEN", true).commit();
		SettingsActivity settings = openSettings();
		// The title is the app name followed by " 1.0".
		assertEquals(app.getString(R.string.app_name) + " 1.0", settings.getTitle().toString());
		ListPreference size = (ListPreference) settings.findPreference("WIDGET_SIZE");
		assertEquals("Small", size.getSummary());
		assertEquals("Pause for 5 minutes", settings.findPreference("WIDGET_DOUBLE_CLICK").getSummary());
		// This entry is added only when Build.MANUFACTURER matches; with the default value it is
		// absent.
		assertNull(settings.findPreference("XIAOMI_AUTO_START"));
		assertEquals(R.drawable.diag, overlayPicture());

		// The new size reaches the widget at once, with no runService in between.
		size.setValue("large");
		assertEquals("Large", size.getSummary());
		int[] screen = FilterService.getScreenSize();
		ImageView widget = windows().get(1);
		assertEquals(Math.min(screen[0], screen[1]) / 6, ((WindowManager.LayoutParams) widget.getLayoutParams()).width);
		// Clicking the transparent row turns transparency off, so the widget switches to
		// blue_widget.
		clickPreference(settings, "TRANSPARENT_WIDGET");
		assertEquals(R.drawable.blue_widget, shadowOf(widget.getDrawable()).getCreatedFromResId());
		// The diagonal row changes the preview picture from diag to vert.
		clickPreference(settings, "DIAGONAL_PREVIEW");
		assertEquals(R.drawable.vert, overlayPicture());
	}

	@Test
	public void notificationSettingsKeepTheScreenAndLeavingReturnsToMain() {
		prefs.edit().putBoolean("ALLOW_HALF_SCREEN", true).commit();
		SettingsActivity settings = openSettings();
		// The row starts the system's notification settings for this app's package.
		clickPreference(settings, "HIDE_NOTIFICATIONS");
		Intent system = shadowOf(app).getNextStartedActivity();
		assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", system.getAction());
		assertEquals(app.getPackageName(), system.getStringExtra("android.provider.extra.APP_PACKAGE"));
		// The first pause, caused by the system screen, must not finish the settings screen or
		// remove the preview.
		activity.pause();
		assertFalse(settings.isFinishing());
		assertEquals(R.drawable.diag, overlayPicture());

		// A later pause finishes the screen, clears the preview and starts the main screen in
		// INTERNAL mode.
		activity.resume().pause();
		assertTrue(settings.isFinishing());
		assertEquals(0, overlayPicture());
		MainActivity main = (MainActivity) runActivities();
		assertEquals("INTERNAL", main.getIntent().getStringExtra("START_MODE"));

		settings = openSettings();
		// Back also finishes the settings and leads to a main screen that stays open.
		settings.onBackPressed();
		assertTrue(settings.isFinishing());
		assertFalse(runActivities().isFinishing());
	}

	@Test
	public void clearAndExitAsksFirst() {
		SettingsActivity settings = openSettings();
		clickPreference(settings, "CLEAR_AND_EXIT");
		// Cancelling must leave EXIT_APP unset.
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertFalse(prefs.getBoolean("EXIT_APP", false));

		clickPreference(settings, "CLEAR_AND_EXIT");
		// Confirming sets EXIT_APP, stops the service and calls System.exit, which expectExit
		// stops.
		expectExit(() -> click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE));
		assertTrue(prefs.getBoolean("EXIT_APP", false));
		assertEquals(FilterService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void xiaomiAutoStartShowsOnlyOnXiaomi() {
		// The manufacturer is set by reflection before the screen is built, so the entry is added
		// and starts an activity in that maker's package.
		ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Xiaomi");
		SettingsActivity settings = openSettings();
		clickPreference(settings, "XIAOMI_AUTO_START");
		assertEquals("com.miui.securitycenter", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
	}
}
