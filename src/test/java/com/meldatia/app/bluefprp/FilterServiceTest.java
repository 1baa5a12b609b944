/*
 * Checks the filter service's two windows, a full-screen tint and a draggable widget, against the
 * stored preferences, using the activity and service runners that Phone provides. Each test calls
 * startFilter first: it launches the main screen, runs the service starts the app asked for and
 * keeps the second window as the widget. touch, tap and widgetParams all act on that kept widget.
 * A widget gesture is judged by the START_MODE extra of the activity it starts, read once the
 * double-tap timeout has passed.
 */
package com.meldatia.app.bluefprp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

public class FilterServiceTest extends Phone {

	/**
	 * Set by startFilter; it must be fetched again after anything that re-adds the windows, as the
	 * orientation test does after onConfigurationChanged.
	 */
	ImageView widget;

	FilterService startFilter() {
		launch();
		FilterService filter = runService();
		// Index 1 because windows() returns the overlay first and the widget second.
		widget = windows().get(1);
		return filter;
	}

	WindowManager.LayoutParams widgetParams() {
		return (WindowManager.LayoutParams) widget.getLayoutParams();
	}

	void touch(int action, float x, float y) {
		// Down time and event time both come from the current clock; idling the main looper moves
		// that clock on, which is how tap puts time between its down and up.
		long now = SystemClock.uptimeMillis();
		widget.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** A finger down, held for the given milliseconds, then up. */
	void tap(long heldMillis) {
		// Down and up land on the same point, so the widget sees no movement and no drag.
		touch(MotionEvent.ACTION_DOWN, 10, 10);
		// Idling runs any callbacks posted for the hold, so a hold longer than the long-press
		// timeout fires the long press before the finger is lifted.
		ShadowLooper.idleMainLooper(heldMillis, TimeUnit.MILLISECONDS);
		touch(MotionEvent.ACTION_UP, 10, 10);
	}

	String gestureStart() {
		// Waiting one double-tap timeout lets a lone tap be confirmed as single before anything is
		// read; null means no activity was started, which lets a test assert that a gesture did
		// nothing.
		ShadowLooper.idleMainLooper(ViewConfiguration.getDoubleTapTimeout(), TimeUnit.MILLISECONDS);
		Intent started = shadowOf(app).getNextStartedActivity();
		return started == null ? null : started.getStringExtra("START_MODE");
	}

	@Test
	public void overlayAndWidgetFollowTheSettings() {
		prefs.edit().putString("WIDGET_SIZE", "large").putBoolean("TRANSPARENT_WIDGET", false)
				.putBoolean("GRAY_WIDGET", true).commit();
		startFilter();
		int[] screen = FilterService.getScreenSize();
		WindowManager.LayoutParams overlay = (WindowManager.LayoutParams) windows().get(0).getLayoutParams();
		assertEquals(screen[0], overlay.width);
		assertEquals(screen[1], overlay.height);
		// The tint must let touches through to the apps below it.
		assertTrue((overlay.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
		// A large widget is a sixth of the shorter screen side: on a 320 by 480 screen, 320 / 6
		// gives 53 by integer division.
		assertEquals(Math.min(screen[0], screen[1]) / 6, widgetParams().width);
		assertEquals(R.drawable.blue_widget, shadowOf(widget.getDrawable()).getCreatedFromResId());
		// The gray setting is expected to show as a colour filter on the widget image.
		assertNotNull(widget.getColorFilter());

		prefs.edit().putString("WIDGET_SIZE", "small").putBoolean("TRANSPARENT_WIDGET", true)
				.putBoolean("GRAY_WIDGET", false).commit();
		// refreshWidget re-reads the preferences into the widget that is already shown, with no
		// new service start.
		FilterService.refreshWidget();
		assertEquals(Math.min(screen[0], screen[1]) / 12, widgetParams().width);
		assertEquals(R.drawable.dotted_widget, shadowOf(widget.getDrawable()).getCreatedFromResId());
		assertNull(widget.getColorFilter());

		// Destroying the service must take both windows away with it.
		service.destroy();
		assertTrue("the tint goes with the service", windows().isEmpty());
		// Only create is called here, with no start command, so the two windows come from service
		// creation alone.
		Robolectric.buildService(FilterService.class).create();
		assertEquals(2, windows().size());
	}

	@Test
	public void draggedWidgetIsKeptPerOrientationAndOnScreen() {
		FilterService filter = startFilter();
		int x = widgetParams().x, y = widgetParams().y;
		tap(10);
		gestureStart(); // a tap is confirmed after its finger is up, before the drag
		// The finger moves from (100, 100) to (60, 130), so the saved portrait position must be
		// the start position moved by -40 in x and +30 in y.
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		touch(MotionEvent.ACTION_MOVE, 60, 130);
		touch(MotionEvent.ACTION_UP, 60, 130);
		assertEquals(x - 40, prefs.getInt("PORT_POS_X", 0));
		assertEquals(y + 30, prefs.getInt("PORT_POS_Y", 0));

		// Changing the qualifiers alone does nothing to the service; the call to
		// onConfigurationChanged is what rebuilds the widget, so the widget field is fetched
		// again.
		RuntimeEnvironment.setQualifiers("+land");
		filter.onConfigurationChanged(app.getResources().getConfiguration());
		widget = windows().get(1);
		int[] screen = FilterService.getScreenSize();
		int size = Math.min(screen[0], screen[1]) / 12;
		// No landscape position has been stored in this test, so the widget sits at x = width -
		// size and y = height / 2 - size.
		assertEquals(screen[0] - size, widgetParams().x);
		assertEquals(screen[1] / 2 - size, widgetParams().y);

		// a position from a larger screen is brought back onto this one
		prefs.edit().putInt("LAND_POS_X", 99999).putInt("LAND_POS_Y", -5).commit();
		FilterService.refreshWidget();
		// 99999 is pulled back to width - size, and -5 is raised to 0.
		assertEquals(screen[0] - size, widgetParams().x);
		assertEquals(0, widgetParams().y);
	}

	@Test
	public void widgetGesturesDoWhatTheSettingsSay() {
		startFilter();
		tap(10);
		// With the default settings a single tap starts the main screen in TOGGLE mode and a long
		// press starts it in INTERNAL mode.
		assertEquals("TOGGLE", gestureStart());
		// The hold is the long-press timeout plus 100 ms, so the long press fires before the
		// finger is lifted.
		tap(ViewConfiguration.getLongPressTimeout() + 100);
		assertEquals("INTERNAL", gestureStart());

		prefs.edit().putString("WIDGET_DOUBLE_CLICK", "toggle").putString("WIDGET_CLICK", "none").commit();
		tap(10);
		// A 100 ms gap falls inside the double-tap timeout, so the two taps count as one double
		// tap.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		tap(10);
		assertEquals("TOGGLE", gestureStart());
		// A second read idles once more and must find no further started activity.
		assertNull("a double tap acts once", gestureStart());

		prefs.edit().putString("WIDGET_CLICK", "exit").commit();
		// Down and up with no hold; the exit happens only once the double-tap timeout ends, so the
		// idling runs inside expectExit, which stops System.exit.
		touch(MotionEvent.ACTION_DOWN, 10, 10);
		touch(MotionEvent.ACTION_UP, 10, 10);
		expectExit(() -> ShadowLooper.idleMainLooper(ViewConfiguration.getDoubleTapTimeout(), TimeUnit.MILLISECONDS));
		assertTrue(prefs.getBoolean("EXIT_APP", false));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void notificationTogglesFilterAndOpensSettings() throws Exception {
		FilterService filter = startFilter();
		// The service must run in the foreground under notification id 100, with an ongoing
		// notification.
		assertEquals(100, shadowOf(filter).getLastForegroundNotificationId());
		Notification notification = shadowOf(filter).getLastForegroundNotification();
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// Native graphics mode is needed for real bitmap pixels; the icon's sampled colour is
		// green while the filter is on.
		assertEquals(Color.rgb(0x2E, 0x7D, 0x32), centreColour(notification));

		// The content intent opens an activity that finishes at once, turns the filter off and
		// leaves a service start behind, which runService then runs.
		notification.contentIntent.send();
		assertTrue(runActivities().isFinishing());
		assertFalse(prefs.getBoolean("FILTER_ON", true));
		runService();
		// Turning the filter off hides the tint window but keeps it added.
		assertEquals(View.GONE, windows().get(0).getVisibility());
		notification = shadowOf(filter).getLastForegroundNotification();
		// Once the filter is off, the rebuilt notification's icon samples gray.
		assertEquals(Color.rgb(0x61, 0x61, 0x61), centreColour(notification));

		// The expanded layout is inflated so its settings icon can be clicked; idling lets the
		// resulting start go through before the activities run.
		View big = notification.bigContentView.apply(app, new FrameLayout(app));
		big.findViewById(R.id.imgSettings).performClick();
		ShadowLooper.idleMainLooper();
		MainActivity main = (MainActivity) runActivities();
		assertFalse(main.isFinishing());
		assertEquals("INTERNAL", main.getIntent().getStringExtra("START_MODE"));
	}

	/**
	 * Samples one pixel at a tenth of the width and half the height, so a 100 by 40 icon gives
	 * (10, 20); OR-ing in 0xFF000000 makes the pixel opaque, so only the RGB part is compared.
	 */
	private int centreColour(Notification notification) {
		View big = notification.bigContentView.apply(app, new FrameLayout(app));
		Bitmap picture = ((BitmapDrawable) ((ImageView) big.findViewById(R.id.imgOnOff)).getDrawable()).getBitmap();
		return picture.getPixel(picture.getWidth() / 10, picture.getHeight() / 2) | 0xFF000000;
	}
}
