/*
 * Checks what a tap on a widget starts. WidgetOpenActivity finishes at once and starts
 * LauncherActivity in a new task. It passes the send=1 URL only when the stored snapshot is dated
 * today, all tasks are done and asked is false. Otherwise it sends a plain MAIN intent without
 * data.
 */
package com.lanvorio.yongdon_app.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.lanvorio.yongdon_app.LauncherActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetOpenActivityTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final WidgetStore store = new WidgetStore(app);

  /** Taps the widget with the given snapshot stored; returns what the tap started. */
  private Intent tap(String date, boolean asked) throws Exception {
    // Total equals done, so only the date and the asked flag vary between taps.
    store.saveSnapshot(new JSONObject().put("date", date).put("total", 2).put("done", 2)
        .put("asked", asked));
    Activity open = Robolectric.buildActivity(WidgetOpenActivity.class).setup().get();
    assertTrue(open.isFinishing());
    Intent started = shadowOf(open).getNextStartedActivity();
    assertEquals(LauncherActivity.class.getName(), started.getComponent().getClassName());
    assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    return started;
  }

  @Test
  public void aTapAsksToTellOnlyWhenTodayIsDoneAndNotYetAsked() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    store.link("token", "민준");
    // Today's date as the widget code keys it, so the snapshot counts as current.
    String today = WidgetRenderer.todayKst();

    Intent tell = tap(today, false);
    assertEquals("https://yongdon.example/?send=1", tell.getDataString());
    // Feeding the tap's intent back through Host.open checks that it routes to LauncherActivity,
    // which appends appv after the existing query.
    LauncherActivity launcher = Host.open(LauncherActivity.class, tell);
    assertEquals("https://yongdon.example/?send=1&appv=2.1.1",
        shadowOf(launcher).getNextStartedActivity().getDataString());

    assertEquals(Intent.ACTION_MAIN, tap(today, true).getAction());
    // An old date means a new day, so the tap only launches.
    Intent yesterday = tap("2020-01-01", false);
    assertEquals(Intent.ACTION_MAIN, yesterday.getAction());
    assertNull(yesterday.getData());
  }
}
