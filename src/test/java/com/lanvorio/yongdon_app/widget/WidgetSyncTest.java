/*
 * Tests WidgetSync's fetches against the Functions server. Each test pairs with code 123456, links
 * WidgetStore with the token and binds one small widget. Fetches come from provider broadcasts,
 * from requestUpdate, or from fetchAndRender called directly. The tests then read the snapshot
 * from the store and the headline from the drawn view. The last fetch time lives in the
 * ojal_widget_sync preferences under lastFetchAt, and lastFetchedAgo rewrites it to step past the
 * waits or stay inside them.
 */
package com.lanvorio.yongdon_app.widget;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;

import com.lanvorio.functions.FunctionsServer;
import com.lanvorio.yongdon_app.R;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetSyncTest {
  private static final int SMALL = 1;
  private final Application app = RuntimeEnvironment.getApplication();
  private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
  private final ComponentName small = new ComponentName(app, TodayWidgetSmall.class);
  private final WidgetStore store = new WidgetStore(app);
  private FunctionsServer server;
  private String token;

  @Before
  public void linkAWidget() throws Exception {
    server = Host.startFunctions();
    token = WidgetApi.pair("123456", null).getString("token");
    store.link(token, "민준");
    shadowOf(manager).bindAppWidgetId(SMALL, small);
  }

  @After
  public void stopFunctions() throws Exception {
    Host.settle();
    server.stop();
  }

  /** The system's periodic update of the placed widget. */
  private void update() throws Exception {
    app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(small)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {SMALL}));
    Host.settle();
  }

  private void lastFetchedAgo(long millis) {
    // commit() writes at once, so the next fetch reads the new time.
    app.getSharedPreferences("ojal_widget_sync", Context.MODE_PRIVATE).edit()
        .putLong("lastFetchAt", System.currentTimeMillis() - millis).commit();
  }

  private CharSequence headline() {
    return shadowOf(manager).getViewFor(SMALL).findViewById(R.id.headline).getContentDescription();
  }

  @Test
  public void anUpdateFetchesTodayStoresItAndRedrawsAsDoesAResize() throws Exception {
    update();
    assertEquals("민준", store.snapshot().getString("kidName"));
    assertEquals(3, store.snapshot().getInt("total"));
    assertEquals(app.getString(R.string.widget_left, 2), headline());

    // A resize to a minimum width of 200 redraws the bar to fit: 200 - 32 = 168 px at
    // Robolectric's default density of 1.
    Bundle options = new Bundle();
    options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 200);
    manager.updateAppWidgetOptions(SMALL, options);
    app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
        .setComponent(small)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, SMALL)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
    Host.settle();
    ImageView bar = shadowOf(manager).getViewFor(SMALL).findViewById(R.id.bar);
    assertEquals(200 - 32, ((BitmapDrawable) bar.getDrawable()).getBitmap().getWidth());
  }

  @Test
  public void fetchesWaitSixtySecondsOrFiveWhenForced() throws Exception {
    // 6 s ago: a plain update waits for 60 s and draws nothing new, while a forced request needs
    // only 5 s and fetches.
    lastFetchedAgo(6_000);
    update();
    assertNull(store.snapshot());
    WidgetSync.requestUpdate(app);
    Host.settle();
    assertNotNull(store.snapshot());

    // Linking again leaves no snapshot, so the null below shows the next fetch was skipped.
    store.link(token, "민준");
    // 4 s is under the forced 5 s, so nothing is fetched.
    lastFetchedAgo(4_000);
    WidgetSync.requestUpdate(app);
    Host.settle();
    assertNull(store.snapshot());
    // 61 s passes the 60 s wait, even for a plain update.
    lastFetchedAgo(61_000);
    update();
    assertNotNull(store.snapshot());
  }

  @Test
  public void aFailureKeepsTheSnapshotAndAnUnlinkedReplyClearsTheLink() throws Exception {
    // Called directly, the fetch and redraw finish before it returns, as the checks below without
    // settle show.
    WidgetSync.fetchAndRender(app, true);
    server.stop();
    lastFetchedAgo(60_000);
    WidgetSync.fetchAndRender(app, true);
    // A failed fetch leaves the token, the snapshot and the drawn widget as they were.
    assertEquals(token, store.token());
    assertEquals(3, store.snapshot().getInt("total"));
    assertEquals(app.getString(R.string.widget_left, 2), headline());

    // A restarted server has forgotten the token.
    server = Host.startFunctions();
    lastFetchedAgo(60_000);
    // The reply that the token is unknown unlinks the store, drops the snapshot and draws the
    // need-link state.
    WidgetSync.fetchAndRender(app, true);
    assertFalse(store.linked());
    assertNull(store.snapshot());
    assertEquals(app.getString(R.string.widget_need_link), headline());
  }

  @Test
  public void theServersErrorMessageWinsOverItsStatusAndAReplyNeedsAResult() throws Exception {
    // Frees the port, so a raw HttpServer can answer WidgetApi at the same address.
    server.stop();
    // One-element arrays let the handler read a reply and status that change between calls.
    String[] reply = new String[1];
    int[] status = new int[1];
    HttpServer http =
        HttpServer.create(new InetSocketAddress("127.0.0.1", Host.functionsPort()), 0);
    http.createContext("/", exchange -> {
      byte[] body = reply[0].getBytes(UTF_8);
      exchange.sendResponseHeaders(status[0], body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    http.start();
    try {
      reply[0] = "{\"error\": {\"message\": \"잠깐만\"}}";
      status[0] = 500;
      assertEquals("잠깐만",
          assertThrows(WidgetApi.ApiException.class, () -> WidgetApi.today(token)).getMessage());
      reply[0] = "{}";
      status[0] = 200;
      // A 200 reply without a result is still an error; its message names the status.
      assertEquals("HTTP 200",
          assertThrows(IOException.class, () -> WidgetApi.today(token)).getMessage());
    } finally {
      http.stop(0);
    }
  }
}
