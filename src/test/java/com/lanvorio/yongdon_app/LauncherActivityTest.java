/*
 * Robolectric tests of LauncherActivity. A launch starts an ACTION_VIEW intent for the web app
 * with appv=2.1.1 appended to the URL. It asks for POST_NOTIFICATIONS only while that permission
 * is not granted, and only once. It also broadcasts a forced refresh to placed widgets. Every
 * activity is opened through Host.open, so each test also proves that the manifest routes its
 * intent to LauncherActivity.
 */
package com.lanvorio.yongdon_app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.lanvorio.yongdon_app.widget.Host;
import com.lanvorio.yongdon_app.widget.TodayWidgetSmall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
  /**
   * The URL that a launch without intent data opens: the default address with the appv parameter
   * added.
   */
  private static final String OPENED = "https://yongdon.example/?appv=2.1.1";
  private final Application app = RuntimeEnvironment.getApplication();

  private static LauncherActivity launch(Intent intent) {
    return Host.open(LauncherActivity.class, intent);
  }

  private Intent home() {
    return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
  }

  @Test
  public void launchOpensTheWebAppWithItsVersionAndRefreshesTheWidgets() throws Exception {
    // Granted up front, so no prompt holds the launch and the next started activity is the
    // browser.
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // Places a small widget, so the refresh has one to reach.
    shadowOf(AppWidgetManager.getInstance(app))
        .bindAppWidgetId(1, new ComponentName(app, TodayWidgetSmall.class));

    ShadowActivity launcher = shadowOf(launch(home()));
    // Runs queued main-looper work and the widget threads to their end, so the broadcast list is
    // complete before it is read.
    Host.settle();

    Intent browser = launcher.getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals(OPENED, browser.getDataString());
    assertNull(launcher.getLastRequestedPermission());
    Intent refresh = shadowOf(app).getBroadcastIntents().get(0);
    assertEquals(TodayWidgetSmall.class.getName(), refresh.getComponent().getClassName());
    // Read with a default of false, so a refresh sent without the extra fails here.
    assertTrue(refresh.getBooleanExtra("com.lanvorio.yongdon_app.widget.FORCE", false));
  }

  @Test
  public void firstLaunchAsksForNotificationsOnceAndOpensAfterTheAnswer() {
    // Nothing is granted in this test, so the first launch prompts.
    LauncherActivity first = launch(home());
    // Only the permission prompt starts; the web app waits for its answer.
    assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
        shadowOf(first).getNextStartedActivity().getAction());
    assertNull(shadowOf(first).getNextStartedActivity());
    ShadowActivity.PermissionsRequest asked = shadowOf(first).getLastRequestedPermission();
    assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
        asked.requestedPermissions);

    // A denial still opens the web app: the launch waits for an answer, not for a grant.
    first.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
        new int[] {PackageManager.PERMISSION_DENIED});
    assertEquals(OPENED, shadowOf(first).getNextStartedActivity().getDataString());
    // A second answer to the same request launches nothing more.
    first.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
        new int[] {PackageManager.PERMISSION_DENIED});
    assertNull(shadowOf(first).getNextStartedActivity());

    // A fresh activity does not prompt again, so the asked-once state outlives the first activity.
    LauncherActivity next = launch(home());
    assertNull(shadowOf(next).getLastRequestedPermission());
    assertEquals(OPENED, shadowOf(next).getNextStartedActivity().getDataString());
  }

  @Test
  public void aLinkOpensThatUrlWithTheVersionAdded() {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://yongdon.example/shop?item=3"))
        .addCategory(Intent.CATEGORY_BROWSABLE);
    // The link keeps its own query, and appv follows it after an ampersand.
    assertEquals("https://yongdon.example/shop?item=3&appv=2.1.1",
        shadowOf(launch(link)).getNextStartedActivity().getDataString());
  }
}
