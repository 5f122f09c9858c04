package com.lanvorio.yongdon_app.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvorio.functions.FunctionsServer;
import com.lanvorio.yongdon_app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetSetupActivityTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
  private FunctionsServer server;

  @Before
  public void startFunctions() throws Exception {
    server = Host.startFunctions();
  }

  @After
  public void stopFunctions() throws Exception {
    // Lets background calls finish while the server is still up.
    Host.settle();
    server.stop();
  }

  private static Activity open(Intent intent) {
    return Host.open(WidgetSetupActivity.class, intent);
  }

  private Activity openPlain() {
    // A plain link to the setup screen; Host.open checks that the manifest routes it here.
    return open(new Intent(Intent.ACTION_VIEW, Uri.parse("yongdon://widget")));
  }

  private Intent configure(int widgetId) {
    return new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
  }

  private static void connect(Activity setup, String code) throws Exception {
    ((EditText) setup.findViewById(R.id.code)).setText(code);
    setup.findViewById(R.id.connect).performClick();
    Host.settle();
  }

  private static String text(Activity setup, int id) {
    return ((TextView) setup.findViewById(id)).getText().toString();
  }

  private static int box(Activity setup, int id) {
    return shadowOf(setup.findViewById(id).getBackground()).getCreatedFromResId();
  }

  @Test
  public void aGoodCodeLinksTheWidgetAndShowsTheDoneScreen() throws Exception {
    Activity setup = openPlain();
    EditText code = setup.findViewById(R.id.code);
    View connect = setup.findViewById(R.id.connect);

    // Two digits typed: box d1 shows the second digit, d2 is lit as the next to fill and d3 is
    // off. Connect stays disabled until there are six digits.
    code.setText("12");
    assertEquals("2", text(setup, R.id.d1));
    assertEquals(R.drawable.setup_box_on, box(setup, R.id.d2));
    assertEquals(R.drawable.setup_box_off, box(setup, R.id.d3));
    assertFalse(connect.isEnabled());
    code.setText("123456");
    assertTrue(connect.isEnabled());

    connect(setup, "123456");
    WidgetStore store = new WidgetStore(app);
    // The server's data accepts 123456 and replies with the kid's name.
    assertTrue(store.linked());
    assertEquals("민준", store.kidName());
    assertEquals(View.GONE, setup.findViewById(R.id.form).getVisibility());
    assertEquals(View.VISIBLE, setup.findViewById(R.id.done).getVisibility());
    assertEquals(app.getString(R.string.setup_done_title), text(setup, R.id.title));
    // The description uses the possessive form of the name.
    assertEquals(app.getString(R.string.setup_done_desc, "민준이의"), text(setup, R.id.desc));
    // No launcher pinning and no widget placed yet: the manual help, without pin buttons.
    assertEquals(app.getString(R.string.setup_pin_help), text(setup, R.id.pinHelp));
    assertEquals(View.GONE, setup.findViewById(R.id.pinSmall).getVisibility());
  }

  @Test
  public void aFailedConnectShowsWhyAndGivesTheButtonBack() throws Exception {
    Activity setup = openPlain();
    connect(setup, "999999");
    // The server's own message is shown as it came.
    assertEquals("인증코드가 맞지 않아. 다시 확인해 줘.", text(setup, R.id.error));
    assertEquals(View.VISIBLE, setup.findViewById(R.id.error).getVisibility());
    assertEquals(app.getString(R.string.setup_connect), text(setup, R.id.connect));
    assertTrue(setup.findViewById(R.id.connect).isEnabled());
    assertFalse(new WidgetStore(app).linked());

    // With the server gone, the same call fails on the network instead.
    server.stop();
    ((EditText) setup.findViewById(R.id.code)).setText("12345");
    // Any edit to the code hides the previous error.
    assertEquals(View.GONE, setup.findViewById(R.id.error).getVisibility());
    connect(setup, "123456");
    assertEquals(app.getString(R.string.setup_network_error), text(setup, R.id.error));
    assertTrue(setup.findViewById(R.id.connect).isEnabled());
  }

  @Test
  public void aLinkWithSixDigitsFillsTheCodeWithoutConnecting() throws Exception {
    // The query decodes to 12-34 56. Non-digits are dropped, leaving six digits, which fill the
    // field and enable connect without pressing it.
    Activity filled = open(new Intent(Intent.ACTION_VIEW, Uri.parse("yongdon://widget?code=12-34%2056")));
    assertEquals("123456", text(filled, R.id.code));
    assertTrue(filled.findViewById(R.id.connect).isEnabled());
    Host.settle();
    // Settle first, so any call started on its own would have finished.
    assertFalse(new WidgetStore(app).linked());

    Activity empty = open(new Intent(Intent.ACTION_VIEW, Uri.parse("yongdon://widget?code=1234567")));
    // Seven digits are not cut to six: the field stays empty.
    assertEquals("", text(empty, R.id.code));
  }

  @Test
  public void configuringALinkedWidgetDrawsItAndReturnsOkAtOnce() throws Exception {
    // Pairs directly through WidgetApi, so the store holds a token the server knows.
    new WidgetStore(app).link(WidgetApi.pair("123456", null).getString("token"), "민준");
    widgets.bindAppWidgetId(3, new ComponentName(app, TodayWidgetSmall.class));

    Activity setup = open(configure(3));
    // Already linked: the activity finishes during setup with OK and the widget id.
    assertTrue(setup.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
    assertEquals(3, shadowOf(setup).getResultIntent()
        .getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    Host.settle();
    assertEquals(app.getString(R.string.widget_left, 2),
        widgets.getViewFor(3).findViewById(R.id.headline).getContentDescription());
  }

  @Test
  public void configuringAnUnlinkedWidgetReturnsOkAfterPairingAndCanceledOnLeaving()
      throws Exception {
    // Widget 4 uses the medium provider, installed and bound in the shadow manager.
    AppWidgetProviderInfo medium = new AppWidgetProviderInfo();
    medium.provider = new ComponentName(app, TodayWidgetMedium.class);
    widgets.addInstalledProvider(medium);
    widgets.bindAppWidgetId(4, medium.provider);

    Activity left = open(configure(4));
    left.finish();
    // Leaving before pairing gives CANCELED with the id, so the result is set before the user
    // acts.
    assertEquals(Activity.RESULT_CANCELED, shadowOf(left).getResultCode());
    assertEquals(4, shadowOf(left).getResultIntent()
        .getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

    Activity setup = open(configure(4));
    // Unlinked, so the screen stays open for a code.
    assertFalse(setup.isFinishing());
    connect(setup, "123456");
    assertTrue(setup.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
    // The medium layout, filled from the first fetch after pairing.
    assertEquals("민준이의 오늘 할 일",
        widgets.getViewFor(4).findViewById(R.id.title).getContentDescription());
  }

  @Test
  public void theDoneScreenPinsASmallOrAMediumWidget() throws Exception {
    // With pinning supported, the done screen offers both buttons; the shadow places each pinned
    // widget at once, and no activity starts.
    widgets.setRequestPinAppWidgetSupported(true);
    Activity setup = openPlain();
    connect(setup, "123456");
    assertEquals(app.getString(R.string.setup_pin_or_manual), text(setup, R.id.pinHelp));

    setup.findViewById(R.id.pinSmall).performClick();
    setup.findViewById(R.id.pinMedium).performClick();
    AppWidgetManager manager = AppWidgetManager.getInstance(app);
    assertEquals(1, manager.getAppWidgetIds(new ComponentName(app, TodayWidgetSmall.class)).length);
    assertEquals(1, manager.getAppWidgetIds(new ComponentName(app, TodayWidgetMedium.class)).length);
    assertNull(shadowOf(setup).getNextStartedActivity());
  }
}
