/*
 * Tests call open to get a running activity, startFunctions before any network step, and settle
 * after any step that leaves work on the main looper or on threads named ojal-widget.
 */
package com.lanvorio.yongdon_app.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.lanvorio.functions.FunctionsServer;
import com.lanvorio.yongdon_app.BuildConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Paths;

/** Test helper for the Robolectric host: activities opened as the manifest resolves their intents,
 *  the Functions stand-in on the port of BuildConfig.FUNCTIONS_BASE, and the app's background
 *  threads run to their end. */
public final class Host {
  private Host() {}

  /** Opens the activity that the intent resolves to in the manifest, created and set going. */
  public static <T extends Activity> T open(Class<T> activity, Intent intent) {
    Application app = RuntimeEnvironment.getApplication();
    intent.setPackage(app.getPackageName());
    // Fails the test when the manifest routes the intent to another activity.
    assertEquals(activity.getName(),
        app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
    return Robolectric.buildActivity(activity, intent).setup().get();
  }

  /** The port of BuildConfig.FUNCTIONS_BASE, where the app looks for the Functions. */
  public static int functionsPort() {
    // URI.getPort gives -1 when the URL names no port.
    return URI.create(BuildConfig.FUNCTIONS_BASE).getPort();
  }

  public static FunctionsServer startFunctions() throws IOException {
    // The path is relative to the working directory of the test run.
    return FunctionsServer.start(Paths.get("stubs/kids.json"), functionsPort());
  }

  /** Runs the main looper and joins the widget threads until neither has work left. */
  public static void settle() throws InterruptedException {
    ShadowLooper main = shadowOf(Looper.getMainLooper());
    boolean joined;
    do {
      main.idle();
      joined = false;
      for (Thread t : Thread.getAllStackTraces().keySet()) {
        if (t.getName().startsWith("ojal-widget")) {
          // Waits at most 30 s per thread; a thread still alive after that is listed again on the
          // next pass.
          t.join(30_000);
          joined = true;
        }
      }
      // A thread that ended before this look may still have left work on the main looper.
    } while (joined || !main.isIdle());
  }
}
