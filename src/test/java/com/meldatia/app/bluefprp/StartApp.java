package com.meldatia.app.bluefprp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

/**
 * The start: runs the app as the phone runs it, with Robolectric as the phone. Not a test, and
 * left out of the default run: mvn test -Dtest=StartApp. It launches the main screen from the
 * launcher, grants the overlay permission as a user does on the system screen, runs the
 * FilterService that the app started and writes a picture of the main screen to
 * target/main-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends Phone {

	@Test
	public void start() throws Exception {
		// The first launch runs without the permission, as on a fresh install.
		ShadowSettings.setCanDrawOverlays(false);
		Activity main = launch();

		// the app asks for the overlay permission after 2 s; the user agrees on the system screen
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		// The positive button on the app's dialog opens the system screen for a result.
		click((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
		Intent systemScreen = shadowOf(main).getNextStartedActivityForResult().intent;
		ShadowSettings.setCanDrawOverlays(true);
		// The result comes back as granted. Idling one second lets the app handle it and ask for
		// the service.
		shadowOf(main).receiveResult(systemScreen, Activity.RESULT_OK, null);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		runService();

		// The decor view's root is the whole window, action bar included.
		View screen = main.getWindow().getDecorView().getRootView();
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		// The target directory must already exist; FileOutputStream does not create it.
		try (OutputStream out = new FileOutputStream("target/main-screen.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("The main screen is drawn in target/main-screen.png; the filter overlay and widget windows: "
				+ windows().size());
	}
}
