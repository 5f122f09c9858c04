/*
 * Finds the launcher activity from the package manager's launch intent and builds it through
 * Robolectric. It answers any recorded permission request with a denial, then prints the intent
 * that reaches the browser.
 */
package com.lanvorio.yongdon_app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The README's start, not one of the tests: launches the app under Robolectric as a launcher does
 * (the manifest's MAIN/LAUNCHER activity, created and set going) and prints the URL that it hands
 * to the browser. On a first launch it answers the notification prompt as a user would.
 * Run by name: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

  @Test
  public void start() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // Picks the manifest's MAIN/LAUNCHER activity; this is null when there is none, and the next
    // line then fails.
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    Class<? extends Activity> launcher =
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
    // setup() runs create, start, postCreate, resume and visible, as a real launch would.
    Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
    ShadowActivity shadow = shadowOf(activity);
    // Null when no permission was requested, for example when it was already granted.
    ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
    if (asked != null) {
      System.out.println("Asked for " + String.join(", ", asked.requestedPermissions)
          + "; answering: denied");
      activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
          new int[] {PackageManager.PERMISSION_DENIED});
    }
    // Null if nothing was started, in which case the print below throws.
    Intent browser = shadow.getNextStartedActivity();
    System.out.println("Opened in the browser: " + browser.getAction() + " " + browser.getData());
  }
}
