package com.meldatia.app.bluefprp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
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

	/** Every test is a new process: the service's static views are gone. */
	@Before
	public void newProcess() throws Exception {
		for (Field field : FilterService.class.getDeclaredFields())
			if (Modifier.isStatic(field.getModifiers()) && !field.getType().isPrimitive()) {
				field.setAccessible(true);
				field.set(null, null);
			}
		ShadowSettings.setCanDrawOverlays(true);
	}

	MainActivity launch() {
		Intent launcher = Intent.makeMainActivity(new ComponentName(app, MainActivity.class));
		return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
	}

	/** Runs the service starts that the app asked for, in one running service. */
	FilterService runService() {
		ShadowLooper.idleMainLooper();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (service == null)
				service = Robolectric.buildService(FilterService.class, intent).create();
			service.withIntent(intent).startCommand(0, 1);
		}
		return service.get();
	}

	/** Starts the activities that the app asked for; returns the last one. */
	Activity runActivities() throws Exception {
		ShadowLooper.idleMainLooper();
		Activity last = null;
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedActivity()) != null)
			if (intent.getComponent() != null)
				last = Robolectric.buildActivity(
						Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
						intent).setup().get();
		return last;
	}

	/** The service's windows: the overlay, then the widget. */
	List<ImageView> windows() {
		List<ImageView> views = new ArrayList<>();
		ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		for (View view : wm.getViews())
			if (view instanceof ImageView)
				views.add((ImageView) view);
		return views;
	}

	static class ExitCalled extends SecurityException {
	}

	/** Runs code that ends in System.exit, stopping it there. */
	static void expectExit(Runnable code) {
		SecurityManager old = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new ExitCalled();
			}
		});
		try {
			code.run();
			fail("System.exit was not called");
		} catch (ExitCalled expected) {
		} finally {
			System.setSecurityManager(old);
		}
	}
}
