/*
 * Test helpers that drive the app under Robolectric. launch builds and shows a screen with
 * AsyncTasks forced to run inline, follow walks the chain of started screens and grants the
 * default-SMS prompt, and runStartedServices creates and starts each queued service. The list,
 * text and picture helpers read what a screen ends up showing. Progress depends on idling the main
 * looper, which the driving methods do before reading state.
 */
package com.meltaria.ztextcore.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Telephony;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTelephony;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app's screens as the device would: background tasks run at once, each started screen
 * is created in turn, and the default-SMS request is granted.
 */
public final class AppDriver {
  private AppDriver() {
  }

  public static <T extends Activity> T launch(Class<T> screen, Intent intent) {
    // Running AsyncTask work on the calling thread means its results exist once setup returns; it
    // is set again on each launch.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    // setup() runs create, start, postCreate, resume and visible, as a real launch would.
    T activity = Robolectric.buildActivity(screen, intent).setup().get();
    idle();
    return activity;
  }

  public static void idle() {
    // Runs the paused main looper until no task is due.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Follows the screens that the given one starts until one starts no other, and returns it.
   */
  @SuppressWarnings("unchecked")
  public static Activity follow(Activity activity) throws ClassNotFoundException {
    while (true) {
      // Idling first lets posted work run, since a screen may start the next one from posted code.
      idle();
      ShadowActivity shadow = shadowOf(activity);
      // Each call takes one intent off the started-activity queue; null means the current screen
      // started nothing more.
      Intent next = shadow.getNextStartedActivity();
      if (next == null) {
        return activity;
      }
      // The default-SMS prompt is answered instead of launched: the app's package becomes the
      // default SMS package, the screen gets RESULT_OK, and the loop idles again to see what it
      // does next.
      if (Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT.equals(next.getAction())) {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(activity.getPackageName());
        shadow.receiveResult(next, Activity.RESULT_OK, null);
        continue;
      }
      // Any other intent must name a component class; that class is launched with the intent and
      // becomes the screen followed.
      activity = launch((Class<Activity>) Class.forName(next.getComponent().getClassName()), next);
    }
  }

  /** Runs the services that the app started, as the device would. */
  @SuppressWarnings("unchecked")
  public static void runStartedServices() throws ClassNotFoundException {
    Intent intent;
    // Services started while another runs join the same queue, so the loop goes on until it is
    // empty.
    while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
      // startCommand(0, 0) passes no flags and start id 0.
      Robolectric.buildService((Class<Service>) Class.forName(intent.getComponent().getClassName()), intent)
          .create().startCommand(0, 0);
    }
    idle();
  }

  /** Runs the main looper until the condition holds: loaders work on background threads. */
  public static void waitFor(BooleanSupplier done) throws InterruptedException {
    // Gives up silently after 200 tries of 20 ms, about four seconds; callers then see whatever
    // state exists.
    for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
      Thread.sleep(20);
      idle();
    }
  }

  /** The screen's list once its loader has filled it. */
  public static ListView loadedList(Activity activity) throws InterruptedException {
    ListView list = (ListView) activity.findViewById(android.R.id.list);
    // The list counts as loaded only once its adapter has at least one item, so an empty list
    // waits out the full timeout.
    waitFor(() -> list.getAdapter() != null && !list.getAdapter().isEmpty());
    return list;
  }

  /** The rows of the screen's list once loaded, each bound to its item. */
  public static List<View> loadedRows(Activity activity) throws InterruptedException {
    ListView list = loadedList(activity);
    List<View> rows = new ArrayList<View>();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      // A null convertView makes the adapter build a fresh row for every position.
      rows.add(list.getAdapter().getView(i, null, list));
    }
    return rows;
  }

  /** The texts that the screen shows, one a line. */
  public static String visibleTexts(Activity activity) {
    StringBuilder out = new StringBuilder();
    collectTexts(activity.getWindow().getDecorView(), out);
    return out.toString();
  }

  private static void collectTexts(View view, StringBuilder out) {
    // isShown is false when the view or any ancestor is hidden, so whole hidden subtrees are
    // skipped.
    if (!view.isShown()) {
      return;
    }
    // Empty text views add no blank line.
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      out.append(((TextView) view).getText()).append('\n');
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        collectTexts(((ViewGroup) view).getChildAt(i), out);
      }
    }
  }

  /** Draws the screen into a PNG file; needs the test's graphics mode to be NATIVE. */
  public static void savePng(Activity activity, File file) throws IOException {
    View decor = activity.getWindow().getDecorView();
    // The decor must already be laid out: a zero width or height makes createBitmap throw.
    Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
    decor.draw(new Canvas(bitmap));
    try (OutputStream out = new FileOutputStream(file)) {
      // PNG is lossless, so the quality of 100 has no effect.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }
}
