/*
 * Runs as a foreground service that draws two windows over other apps: a full-screen tinted
 * overlay that touches pass through, and a small draggable widget whose tap, long press and double
 * tap each run an action chosen in preferences. The views, their layout params, the window manager
 * and the preferences sit in static fields, so the static refreshWidget, updateOverlay and
 * updateWidget work only after setupViews has run. Color, visibility, widget size, look and saved
 * positions are read from the default SharedPreferences. Configuration changes recompute sizes and
 * positions, and onDestroy removes both windows and nulls the static views.
 */
package com.meldatia.app.bluefprp;

import static android.content.Intent.FLAG_ACTIVITY_NEW_TASK;
import static android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP;
import static android.graphics.PixelFormat.TRANSLUCENT;
import static android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN;
import static android.view.WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
import static android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
import static android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
import static android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
import static android.view.WindowManager.LayoutParams.MATCH_PARENT;
import static android.view.WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
import static android.view.WindowManager.LayoutParams.TYPE_PHONE;
import static android.view.WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
import static android.view.WindowManager.LayoutParams.WRAP_CONTENT;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.ToggleButton;

public class FilterService extends Service {

  static Notification notification;
  /**
   * Holds the service itself; the gesture detector, the notification builder and getString use it.
   */
  Context context;
  private static WindowManager windowManager;
  /**
   * Static so the static update methods can reach them; they outlive this instance until onDestroy
   * sets them to null.
   */
  private static ImageView overlayView, widgetView;
  private static WindowManager.LayoutParams widgetParams;
  private GestureDetector gestureDetector;
  private static SharedPreferences prefs;
  private static int filterColor;
  /**
   * Set by updateWidget and read on ACTION_UP to choose between the portrait and landscape
   * position keys.
   */
  private static boolean portrait;
  /**
   * Loaded from FILTER_ON in setupViews and passed to buildNotification to draw the toggle state.
   */
  private boolean filterOn;

  public FilterService() {
    context = this;
  }

  /**
   * On a configuration change broadcast, such as a rotation, rebuilds widgetParams and applies
   * them, so the widget moves to the position stored for the new orientation.
   */
  public BroadcastReceiver configChangeReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      try {
        if (intent.getAction().equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
          updateWidget();
          windowManager.updateViewLayout(widgetView, widgetParams);
        }
      } catch(Exception e) {}
    }
  };


  @Override
  public void onCreate() {
    super.onCreate();
    prefs = PreferenceManager.getDefaultSharedPreferences(this);
    // Must precede buildNotification, because filterOn stays false until setupViews reads
    // FILTER_ON.
    setupViews();

    // Removes any current foreground notification before a new one with id 100 is posted.
    stopForeground(true);
    startForeground(100, buildNotification(filterOn));

    IntentFilter filter = new IntentFilter();
    filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
    registerReceiver(configChangeReceiver, filter);

  }

  // Create the 2 views - overlay and widget
  void setupViews() {
    // The views are created and added only while overlayView is null, so once per process until
    // onDestroy; later calls only reapply layout params. Every call then reattaches the touch
    // listener and rereads color, widget visibility and filter state.
    windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

    if (overlayView == null) {

      overlayView = new ImageView(this);
      
      overlayView.setScaleType(ImageView.ScaleType.FIT_XY);

      // This first paint uses whatever filterColor already holds; the view is repainted at the end
      // of this method after FILTER_COLOR is read.
      updateOverlay();

      widgetView = new ImageView(this);
      // Builds widgetParams, which the addView call below needs.
      updateWidget();
      widgetView.setVisibility(View.GONE);

      // If adding with FLAG_LAYOUT_NO_LIMITS throws, the overlay is added again without that flag.
      try {
        windowManager.addView(overlayView, createLayoutParams(true));
      } catch (Exception e) {
        windowManager.addView(overlayView, createLayoutParams(false));
      }

      windowManager.addView(widgetView, widgetParams);
    } else {
      try {
        windowManager.updateViewLayout(overlayView, createLayoutParams(true));
      } catch (Exception e) {
        windowManager.updateViewLayout(overlayView, createLayoutParams(false));
      }

      updateWidget();
      windowManager.updateViewLayout(widgetView, widgetParams);
    }

    gestureDetector = new GestureDetector(context, new GestureListener());

    widgetView.setOnTouchListener(new View.OnTouchListener() {

      private int startX;
      private int startY;
      private float startRawX;
      private float startRawY;

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // A single tap is confirmed only after its ACTION_UP, so a new touch clears the flag.
        if (event.getAction() == MotionEvent.ACTION_DOWN) gestureHandled = false;
        // The detector sees each event before the switch, so a long press or a double tap, which
        // it reports before the finger lifts, has set gestureHandled by the time ACTION_UP is
        // handled here.
        gestureDetector.onTouchEvent(event);
        switch (event.getAction()) {

          case MotionEvent.ACTION_DOWN:
            // The window position and finger position at touch-down are the base that each move
            // adds its offset to.
            startX = widgetParams.x;
            startY = widgetParams.y;
            startRawX = event.getRawX();
            startRawY = event.getRawY();
            return true;

          case MotionEvent.ACTION_UP:

            // After a gesture the widget is rebuilt from stored preferences, so any position
            // reached during the gesture is dropped rather than saved.
            if (gestureHandled) {
              gestureHandled = false;
              updateWidget();
              windowManager.updateViewLayout(widgetView, widgetParams);
            } else {
              // remember the dragged position for the current orientation
              String prefix = portrait ? "PORT_POS_" : "LAND_POS_";
              prefs.edit().putInt(prefix + "X", widgetParams.x).commit();
              prefs.edit().putInt(prefix + "Y", widgetParams.y).commit();
            }
            return true;

          case MotionEvent.ACTION_MOVE:
            // Example: the window is at x=900 and the finger moves from raw 1000 to 940, giving
            // 900 + (940 - 1000) = 840. Clamping to the screen happens only in updateWidget, so a
            // drag can carry the widget past an edge.
            widgetParams.x = startX + (int) (event.getRawX() - startRawX);
            widgetParams.y = startY + (int) (event.getRawY() - startRawY);

            windowManager.updateViewLayout(widgetView, widgetParams);
            return true;
        }
        // Other actions, such as ACTION_CANCEL, are reported as not consumed.
        return false;
      }
    });

    // The default color has alpha 63 of 255, a light translucent tint.
    filterColor = prefs.getInt("FILTER_COLOR", Color.argb(63, 203, 192, 181));
    
    //updates the filter view (half filter or whole screen)
    updateOverlay();

    //show widget only if user want
    boolean show = prefs.getBoolean("SHOW_WIDGET", true);
    widgetView.setVisibility(show ? View.VISIBLE : View.GONE);

    //show/hide filter when recreating views
    filterOn = prefs.getBoolean("FILTER_ON", true);
    // With FILTER_ON never stored, the filter shows.
    overlayView.setVisibility(filterOn ? View.VISIBLE : View.GONE);
  }


  /**
   * cancel(100) removes the foreground notification's id, and cancelAll then removes any other
   * notification this app posted.
   */
  protected void cancelNotifications() {
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    nm.cancel(100);
    nm.cancelAll();
  }


  /**
   * The overlay is non-touchable and non-focusable, so input passes through to the apps beneath.
   * noLimits=false omits FLAG_LAYOUT_NO_LIMITS for the fallback path.
   */
  WindowManager.LayoutParams createLayoutParams(boolean noLimits) {
    int flags = FLAG_NOT_FOCUSABLE | FLAG_NOT_TOUCHABLE | FLAG_LAYOUT_IN_SCREEN | FLAG_FULLSCREEN;
    flags |= noLimits ? FLAG_LAYOUT_NO_LIMITS : 0;

    // From API 26 apps must use TYPE_APPLICATION_OVERLAY for windows over other apps; older
    // versions get TYPE_SYSTEM_OVERLAY.
    int layoutType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? TYPE_APPLICATION_OVERLAY : TYPE_SYSTEM_OVERLAY;

    WindowManager.LayoutParams params = new WindowManager.LayoutParams(MATCH_PARENT, MATCH_PARENT, layoutType, flags, TRANSLUCENT);

    int[] screenSize = getScreenSize();
    int screenWidth = screenSize[0];
    int screenHeight = screenSize[1];

    params.gravity = Gravity.LEFT | Gravity.TOP;
    // The MATCH_PARENT values from the constructor are replaced by the pixel size from
    // getScreenSize, so the overlay is sized to the full display rather than the app area.
    params.width = screenWidth;
    params.height = screenHeight;
    params.x = 0;
    params.y = 0;

    return params;
  }


  /**
   * Needs setupViews to have run first, and no onDestroy since; otherwise widgetView is null.
   */
  public static void refreshWidget() {
    // updateWidget replaces widgetParams with a new object, so updateViewLayout has to follow to
    // apply it to the window.
    updateOverlay();
    updateWidget();
    windowManager.updateViewLayout(widgetView, widgetParams);
  }


  public static void updateOverlay() {

    if (overlayView == null) {
      return; //this can happen eg on color change when view was not created yet
    }
    
    // The half-screen picture is used only when ALLOW_HALF_SCREEN is true (default false) and
    // HALF_SCREEN is true (default true); otherwise the whole view is painted with filterColor.
    boolean allowHalf = prefs.getBoolean("ALLOW_HALF_SCREEN", false);
    boolean halfScreenOn = prefs.getBoolean("HALF_SCREEN", true);
    boolean showHalf = allowHalf && halfScreenOn;

    if (showHalf) {

      boolean diagonal = prefs.getBoolean("DIAGONAL_PREVIEW", true);
      int pic = diagonal ? R.drawable.diag : R.drawable.vert;

      overlayView.setImageResource(pic);
      // SRC_IN keeps the drawable's shape and alpha but replaces its colors with filterColor, so
      // only the covered part is tinted.
      overlayView.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
      overlayView.setBackgroundColor(Color.TRANSPARENT);

    } else {

      overlayView.setBackgroundColor(filterColor);
      // Resource 0 clears the image, leaving only the background color.
      overlayView.setImageResource(0);

    }
  }


  public static int[] getScreenSize() {
    // Starts from the DisplayMetrics size, which can leave out system bars, then replaces it with
    // the raw size by reflection on API 14 to 16 and with getRealSize on 17 and later; if
    // reflection throws, the earlier value stays.
    Display display = windowManager.getDefaultDisplay();
    DisplayMetrics dm = new DisplayMetrics();
    display.getMetrics(dm);

    int x = dm.widthPixels;
    int y = dm.heightPixels;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
        && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
      try {
        x = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
        y = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
      } catch (Exception ignored) {
      }
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      try {
        Point realSize = new Point();
        Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
        x = realSize.x;
        y = realSize.y;
      } catch (Exception ignored) {
      }
    }

    return new int[]{x, y};
  }



  /**
   * Sets the widget image and grayscale filter from preferences, then replaces widgetParams with
   * new params: square, sized as a fraction of the shorter screen side, placed at the saved or
   * default spot for the current orientation and clamped inside the screen. It also sets portrait.
   * Callers must apply widgetParams with updateViewLayout or addView.
   */
  static void updateWidget() {

    String widgetSize = prefs.getString("WIDGET_SIZE", "small");
    int widgetPic = prefs.getBoolean("TRANSPARENT_WIDGET", true) ? R.drawable.dotted_widget : R.drawable.blue_widget;
    widgetView.setImageResource(widgetPic);

    boolean gray = prefs.getBoolean("GRAY_WIDGET", false);
    if (gray) {
      ColorMatrix matrix = new ColorMatrix();
      matrix.setSaturation(0);
      ColorMatrixColorFilter cmcf = new ColorMatrixColorFilter(matrix);
      widgetView.setColorFilter(cmcf);
    } else {
      widgetView.setColorFilter(null);
    }

    // Before API 26 the widget uses TYPE_PHONE.
    int layoutType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? TYPE_APPLICATION_OVERLAY : TYPE_PHONE;

    widgetParams = new WindowManager.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, layoutType, FLAG_NOT_FOCUSABLE, TRANSLUCENT);

    int[] screenSize = getScreenSize();
    int screenWidth = screenSize[0];
    int screenHeight = screenSize[1];
    // 24 applies to any WIDGET_SIZE value other than large, medium or small.
    int fraction = 24;

    if (widgetSize.equals("large")) fraction = 6;
    else if (widgetSize.equals("medium")) fraction = 9;
    else if (widgetSize.equals("small")) fraction = 12;

    // Example: on 1080x1920 with "small", 1080 / 12 = 90 px; "large" gives 180 px.
    int widgetRes = Math.min(screenWidth, screenHeight) / fraction;

    widgetParams.gravity = Gravity.LEFT | Gravity.TOP;

    //height on landscape is smaller than on portrait
    portrait = screenWidth < screenHeight;

    //calculate default position of widget, if never before dragged
    if (portrait) {
      // Default in portrait on 1080x1920, small: x = 1080 - 90 = 990 at the right edge, y = 960 -
      // 90 = 870, near the middle.
      widgetParams.x = prefs.getInt("PORT_POS_X", screenWidth - widgetRes);
      widgetParams.y = prefs.getInt("PORT_POS_Y", (screenHeight / 2) - widgetRes);
    } else {
      widgetParams.x = prefs.getInt("LAND_POS_X", screenWidth - widgetRes);
      widgetParams.y = prefs.getInt("LAND_POS_Y", (screenHeight / 2) - widgetRes);
    }

    // Only the on-screen position is clamped; the stored preference keeps its value. Example: a
    // saved x of 1050 with width 1080 and size 90 becomes 990.
    if (widgetParams.y < 0) {
      widgetParams.y = 0;
    }
    if (widgetParams.y > screenHeight - widgetRes) {
      widgetParams.y = screenHeight - widgetRes;
    }

    if (widgetParams.x < 0) {
      widgetParams.x = 0;
    }
    if (widgetParams.x > screenWidth - widgetRes) {
      widgetParams.x = screenWidth - widgetRes;
    }

    widgetParams.height = widgetRes;
    widgetParams.width = widgetRes;
  }


  /**
   * Builds the ongoing foreground notification: tapping its body opens MainActivity in TOGGLE
   * mode, the settings image sends the SETTINGS broadcast to MyBootReceiver, and the on/off image
   * is a bitmap of a ToggleButton drawn in state onOff.
   */
  Notification buildNotification(boolean onOff) {

    Intent guiNotif = new Intent(getApplicationContext(), MainActivity.class);
    guiNotif.setFlags(FLAG_ACTIVITY_SINGLE_TOP | FLAG_ACTIVITY_NEW_TASK);
    guiNotif.putExtra("START_MODE", "TOGGLE");
    // With request code 0 and FLAG_UPDATE_CURRENT, each build reuses the same PendingIntent and
    // refreshes its extras.
    PendingIntent actionIntent = PendingIntent.getActivity(getApplicationContext(), 0, guiNotif, PendingIntent.FLAG_UPDATE_CURRENT);

    Intent startMain = new Intent(getApplicationContext(), MyBootReceiver.class);
    startMain.setAction("com.meldatia.app.bluefprp.SETTINGS");
    PendingIntent settingsIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, startMain, PendingIntent.FLAG_UPDATE_CURRENT);

    // Get a layout for the custom view
    RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.custom_notification);
    final Bitmap togglePic = renderToggleBitmap(context, onOff);
    contentView.setImageViewBitmap(R.id.imgOnOff, togglePic);
    contentView.setOnClickPendingIntent(R.id.imgSettings, settingsIntent);

    // Notification compat
    String title = context.getString(R.string.app_name);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      // The app name serves as channel id and name, and the builder below uses the same string as
      // channel id, so the two must match. Creating a channel whose id already exists does not add
      // a second one.
      NotificationChannel channel = new NotificationChannel(title, title, NotificationManager.IMPORTANCE_DEFAULT);
      channel.setDescription(title);
      channel.setSound(null,null);
      channel.enableLights(false);
      channel.setLightColor(Color.BLUE);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }

    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, title)
        .setSmallIcon(R.drawable.small_icon)
        .setCustomBigContentView(contentView)
        .setPriority(Notification.PRIORITY_MIN)
        .setContentIntent(actionIntent)
        .setSound(null)
        .setVibrate(null)
        .setDefaults(0);

    Notification notification = builder.build();

    // FLAG_ONGOING_EVENT keeps the notification from being swiped away.
    notification.flags |= Notification.FLAG_ONGOING_EVENT;

    return notification;
  }


  /**
   * Draws a detached ToggleButton into a bitmap after AlarmUtils.updateToggleLook styles it: the
   * button is measured, laid out at its measured size, and its drawing cache is copied onto a new
   * ARGB_8888 canvas.
   */
  public static Bitmap renderToggleBitmap(Context context, boolean isChecked) {

    ToggleButton toggleButton = new ToggleButton(new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault_Light));
    toggleButton.setChecked(isChecked);

    AlarmUtils.updateToggleLook(toggleButton);

    toggleButton.setDrawingCacheEnabled(true);
    toggleButton.measure(WRAP_CONTENT, WRAP_CONTENT);

    final int width = toggleButton.getMeasuredWidth();
    final int height = toggleButton.getMeasuredHeight();

    final Bitmap drawnBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    final Canvas canvas = new Canvas(drawnBitmap);
    // A size has to be set by layout before getDrawingCache can render anything.
    toggleButton.layout(0, 0, width, height);
    canvas.drawBitmap(toggleButton.getDrawingCache(), 0f, 0f, new Paint());

    return drawnBitmap;
  }


  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    try {
      // This is used to avoid setupViews() when updating filter color
      boolean updateColor = intent.getBooleanExtra("UPDATE_COLOR", false);
      if (updateColor) {
        filterColor = prefs.getInt("FILTER_COLOR", Color.argb(63, 203, 192, 181));
        updateOverlay();
        return START_STICKY;
      }

      setupViews();
      stopForeground(true);
      startForeground(100, buildNotification(filterOn));
    } catch(Exception e) {}

    return START_STICKY;
  }


  /**
   * Maps each gesture to a preference naming an action; defaults are toggle for a single tap, open
   * for a long press and pause for a double tap.
   */
  class GestureListener extends GestureDetector.SimpleOnGestureListener {

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
      // A single tap is confirmed only when no second tap follows, so a double tap never also runs
      // the single-tap action.
      String gesture = prefs.getString("WIDGET_CLICK", "toggle");
      handleGesture(gesture);
      return true;
    }


    @Override
    public void onLongPress(MotionEvent e) {
      String gesture = prefs.getString("WIDGET_LONG_CLICK", "open");
      handleGesture(gesture);
    }


    @Override
    public boolean onDoubleTap(MotionEvent e) {
      String gesture = prefs.getString("WIDGET_DOUBLE_CLICK", "pause");
      handleGesture(gesture);
      return true;
    }
  }


  /**
   * Set by any gesture, including "none", and cleared on the next ACTION_DOWN or ACTION_UP.
   */
  boolean gestureHandled = false;

  /**
   * "none" only marks the gesture handled. "pause" goes to AlarmUtils.exitApp. "exit" stores
   * EXIT_APP, clears notifications, stops the service and ends the process. Any other value opens
   * MainActivity with START_MODE TOGGLE for "toggle" and INTERNAL otherwise.
   */
  private void handleGesture(String gesture) {
    gestureHandled = true;
    if (gesture.equals("none")) {
      return;
    } else if (gesture.equals("pause")) {
      AlarmUtils.exitApp(context, prefs);
    } else if (gesture.equals("exit")) {
      // commit() is synchronous, so the flag is on disk before System.exit ends the process.
      prefs.edit().putBoolean("EXIT_APP", true).commit();
      cancelNotifications();
      stopSelf();
      System.exit(0);
    } else {
      Intent intent = new Intent(this, MainActivity.class);
      intent.putExtra("START_MODE", gesture.equals("toggle") ? "TOGGLE" : "INTERNAL");
      intent.setFlags(FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_SINGLE_TOP);
      startActivity(intent);
    }
  }


  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Relayouts both windows for the new screen size, including the overlay, which
    // configChangeReceiver does not touch.
    setupViews();
  }


  @Override
  public void onDestroy() {
    super.onDestroy();
    cancelNotifications();
    try {
      if (widgetView != null) windowManager.removeView(widgetView);
      if (overlayView != null) windowManager.removeView(overlayView);
    } catch (Exception ignored){}
    // A service created again in this process adds new views with its own context.
    overlayView = widgetView = null;
    try {
      // Unregistering a receiver that is not registered throws IllegalArgumentException, which the
      // catch absorbs.
      unregisterReceiver(configChangeReceiver);
    } catch (Exception e) {}
  }


  @Override
  public IBinder onBind(Intent intent) {
    // Returning null means clients cannot bind; the service is driven only by start commands.
    return null;
  }
}
