package com.meldatia.app.bluefprp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The phone's part in the tests: starts activities, the service and receivers as Android does,
 * with the intents that the app sends.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Phone {

	final Application app = RuntimeEnvironment.getApplication();
	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	ServiceController<FilterService> service;
	ActivityController<? extends Activity> activity;

	/** Every test is a new process: the service's static views are gone. */
	@Before
	public void newProcess() throws Exception {
		// Only non-primitive statics are nulled; primitive statics keep their values between
		// tests.
		for (Field field : FilterService.class.getDeclaredFields())
			if (Modifier.isStatic(field.getModifiers()) && !field.getType().isPrimitive()) {
				field.setAccessible(true);
				field.set(null, null);
			}
		// Tests start with the overlay permission granted; those that need it missing turn it off.
		ShadowSettings.setCanDrawOverlays(true);
	}

	MainActivity launch() {
		return (MainActivity) open(Intent.makeMainActivity(new ComponentName(app, MainActivity.class)));
	}

	/** Starts an activity; one that finishes in onCreate goes straight to onDestroy. */
	Activity open(Intent intent) {
		try {
			// The class comes from the intent's component, so an intent without one would throw
			// here; runActivities skips those.
			activity = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		// Stopping at create lets an activity that finishes at once be destroyed, without start or
		// resume.
		if (activity.create().get().isFinishing())
			return activity.destroy().get();
		return activity.start().postCreate(null).resume().visible().get();
	}

	/** Runs the service starts that the app asked for, in one running service. */
	FilterService runService() {
		ShadowLooper.idleMainLooper();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// Only the first intent builds and creates the service. Later starts go to the same
			// instance, each as its own start command.
			if (service == null)
				service = Robolectric.buildService(FilterService.class, intent).create();
			service.withIntent(intent).startCommand(0, 1);
		}
		// The app must have started the service at least once in this test, or service is still
		// null.
		return service.get();
	}

	/** Starts the activities that the app asked for; returns the last one. */
	Activity runActivities() {
		ShadowLooper.idleMainLooper();
		Activity last = null;
		Intent intent;
		// Intents without a component, such as system settings actions, are taken off the queue
		// and not opened.
		while ((intent = shadowOf(app).getNextStartedActivity()) != null)
			if (intent.getComponent() != null)
				last = open(intent);
		return last;
	}

	/** After System.exit: the process and its service are gone. */
	void processEnded() throws Exception {
		newProcess();
		// With service cleared, the next runService creates a new instance.
		service = null;
	}

	/** The service's windows: the overlay, then the widget. */
	List<ImageView> windows() {
		List<ImageView> views = new ArrayList<>();
		ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		// Only ImageViews count, so other windows do not shift indexes 0 and 1.
		for (View view : wm.getViews())
			if (view instanceof ImageView)
				views.add((ImageView) view);
		return views;
	}

	/** A tap on a dialog's button. */
	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idle so the work the click posted has run before the test checks.
		ShadowLooper.idleMainLooper();
	}

	/** A tap on the settings screen's row of the given key. */
	static void clickPreference(PreferenceActivity settings, String key) {
		ShadowLooper.idleMainLooper();
		ListView list = settings.getListView();
		Preference preference = settings.getPreferenceScreen().findPreference(key);
		// performItemClick needs the adapter position, found by identity with the preference.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == preference) {
				list.performItemClick(null, i, 0);
				ShadowLooper.idleMainLooper();
				return;
			}
		fail(key + " is not on the settings screen");
	}

	static class ExitCalled extends SecurityException {
	}

	/** Runs code that ends in System.exit, stopping it there. */
	static void expectExit(Runnable code) {
		SecurityManager old = System.getSecurityManager();
		// checkPermission allows everything, so installing this manager and putting the old one
		// back both pass; only exit throws.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				// Thrown inside System.exit, it unwinds to the catch below.
				throw new ExitCalled();
			}
		});
		try {
			code.run();
			// Reached only if the code returned without exiting. This AssertionError is not caught
			// below.
			fail("System.exit was not called");
		} catch (ExitCalled expected) {
		} finally {
			System.setSecurityManager(old);
		}
	}
}
