/*
 * Saves snapshots in WidgetStore, redraws with renderAll and reads back the views that
 * ShadowAppWidgetManager inflates from the last RemoteViews for each id. Native graphics mode
 * makes the bitmaps real, so the bar test can read their pixels. renderAll redraws every bound
 * widget from the store, so state carries over between the steps of one test.
 */
package com.lanvorio.yongdon_app.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import com.lanvorio.yongdon_app.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetRendererTest {
  private static final int SMALL = 1;
  private static final int MEDIUM = 2;
  private final Application app = RuntimeEnvironment.getApplication();
  private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
  private final WidgetStore store = new WidgetStore(app);

  /**
   * Keys are unquoted and strings single-quoted, which the JSON parser accepts; the date is today,
   * so the snapshot is current.
   */
  private static JSONObject today(String fields) throws Exception {
    return new JSONObject("{date: '" + WidgetRenderer.todayKst() + "', " + fields + "}");
  }

  /**
   * With no entries this gives an empty list, items: [].
   */
  private static String items(String... entries) {
    return "items: [" + String.join(", ", entries) + "]";
  }

  /** Stores the snapshot as a fetch does and redraws every placed widget. */
  private View show(int id, JSONObject snapshot) {
    // A null snapshot redraws from whatever is already stored.
    if (snapshot != null) store.saveSnapshot(snapshot);
    WidgetRenderer.renderAll(app);
    return widgets.getViewFor(id);
  }

  /** What a launcher shows of a view: its text, or the description of text drawn as a bitmap;
   *  null when it is hidden. */
  private static String seen(View widget, int id) {
    View v = widget.findViewById(id);
    // INVISIBLE and GONE both give null, so assertNull on seen checks that a view is hidden.
    if (v.getVisibility() != View.VISIBLE) return null;
    return String.valueOf(v instanceof TextView ? ((TextView) v).getText() : v.getContentDescription());
  }

  private static int background(View v) {
    return shadowOf(v.getBackground()).getCreatedFromResId();
  }

  @Test
  public void theSmallWidgetShowsEachState() throws Exception {
    ComponentName small = new ComponentName(app, TodayWidgetSmall.class);
    widgets.bindAppWidgetId(SMALL, small);
    // A real update broadcast, so the path through TodayWidgetSmall is exercised; with nothing
    // linked it draws the need-link state.
    app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(small)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {SMALL}));
    Host.settle();
    View w = widgets.getViewFor(SMALL);
    assertEquals(app.getString(R.string.widget_need_link), seen(w, R.id.headline));
    assertEquals(app.getString(R.string.widget_need_link_sub), seen(w, R.id.sub));
    assertEquals(app.getString(R.string.app_name), seen(w, R.id.kid));
    w.performClick();
    assertEquals(WidgetSetupActivity.class.getName(),
        shadowOf(app).getNextStartedActivity().getComponent().getClassName());

    store.link("token", "민준");
    // Linked but with no snapshot yet: the loading headline.
    assertEquals(app.getString(R.string.widget_loading), seen(show(SMALL, null), R.id.headline));
    assertEquals(app.getString(R.string.widget_lite),
        seen(show(SMALL, new JSONObject("{state: 'lite'}")), R.id.headline));
    // A snapshot from a past date shows the new-day headline even with tasks left.
    assertEquals(app.getString(R.string.widget_new_day),
        seen(show(SMALL, new JSONObject("{date: '2020-01-01', total: 1, done: 0, items: [{t: 'a'}]}")),
            R.id.headline));
    w = show(SMALL, today("total: 0, " + items()));
    assertEquals(app.getString(R.string.widget_no_items), seen(w, R.id.headline));
    assertEquals(app.getString(R.string.widget_no_items_sub), seen(w, R.id.sub));

    // Three tasks with one done: the headline counts 3 - 1 = 2 left, and the sub line reads
    // done/total, then the money with a thousands separator and 원.
    w = show(SMALL, today("total: 3, done: 1, money: 12000, "
        + items("{t: '양치하기', done: true}", "{t: '책 읽기'}", "{t: '방 정리'}")));
    assertEquals("민준", seen(w, R.id.kid));
    assertEquals(app.getString(R.string.widget_left, 2), seen(w, R.id.headline));
    assertEquals("1/3 · 12,000원", seen(w, R.id.sub));
    assertEquals(View.VISIBLE, w.findViewById(R.id.bar).getVisibility());
    assertNull(seen(w, R.id.action));
    assertEquals(R.drawable.widget_bg_white, background(w));
    w.performClick();
    assertEquals(WidgetOpenActivity.class.getName(),
        shadowOf(app).getNextStartedActivity().getComponent().getClassName());

    // All done: yellow background, the tell action shown and the sub line hidden.
    w = show(SMALL, today("total: 1, done: 1, money: 0, " + items("{t: '양치하기', done: true}")));
    assertEquals(app.getString(R.string.widget_all_done), seen(w, R.id.headline));
    assertEquals(app.getString(R.string.widget_tap_to_tell), seen(w, R.id.action));
    assertNull(seen(w, R.id.sub));
    assertEquals(R.drawable.widget_bg_yellow, background(w));
  }

  @Test
  public void theMediumWidgetListsToDoFirstAndCountsTheOverflow() throws Exception {
    widgets.bindAppWidgetId(MEDIUM, new ComponentName(app, TodayWidgetMedium.class));
    store.link("token", "민준");
    // Six tasks, three done. To-do rows come first in their given order (c, e, f). Four rows
    // cannot hold six tasks, so the last row counts the rest: 6 - 3 shown = 3.
    View w = show(MEDIUM, today("total: 6, done: 3, " + items("{t: 'a', done: true}",
        "{t: 'b', done: true}", "{t: 'c'}", "{t: 'd', done: true}", "{t: 'e'}", "{t: 'f'}")));
    assertEquals("민준이의 오늘 할 일", seen(w, R.id.title));
    assertEquals(app.getString(R.string.widget_left, 3), seen(w, R.id.headline));
    assertEquals(View.VISIBLE, w.findViewById(R.id.bar).getVisibility());
    assertNull(seen(w, R.id.message));
    assertEquals("c", seen(w, R.id.row0_text));
    assertEquals("e", seen(w, R.id.row1_text));
    assertEquals("f", seen(w, R.id.row2_text));
    assertEquals(app.getString(R.string.widget_more, 3), seen(w, R.id.row3_text));
    assertEquals(app.getString(R.string.widget_row_todo, "c"),
        w.findViewById(R.id.row0).getContentDescription());
    assertEquals(R.drawable.widget_row_todo, background(w.findViewById(R.id.row0)));
    assertEquals(View.GONE, w.findViewById(R.id.row3_icon).getVisibility());

    // All done: rows in the order given, on lemon, and the action joins the headline.
    w = show(MEDIUM, today("total: 2, done: 2, asked: true, "
        + items("{t: 'a', done: true}", "{t: 'b', done: true}")));
    assertEquals(app.getString(R.string.widget_all_done) + " " + app.getString(R.string.widget_asked),
        seen(w, R.id.headline));
    assertEquals("a", seen(w, R.id.row0_text));
    assertEquals(app.getString(R.string.widget_row_done, "a"),
        w.findViewById(R.id.row0).getContentDescription());
    // Done rows on the all-done background use the lemon row drawable.
    assertEquals(R.drawable.widget_row_on_lemon, background(w.findViewById(R.id.row0)));
    // Only two tasks: the third row is INVISIBLE, not GONE, so it still takes its space.
    assertEquals(View.INVISIBLE, w.findViewById(R.id.row2).getVisibility());

    // On the medium widget, lite replaces everything with one message of two lines.
    w = show(MEDIUM, new JSONObject("{state: 'lite'}"));
    assertEquals(app.getString(R.string.widget_lite) + "\n" + app.getString(R.string.widget_lite_sub),
        seen(w, R.id.message));
    assertNull(seen(w, R.id.rows));
    assertNull(seen(w, R.id.headline));
    assertNull(seen(w, R.id.bar));
  }

  @Test
  public void thePossessiveFollowsTheLastSyllable() {
    // Surrounding spaces are trimmed. A last syllable ending in a consonant takes 이의, and one
    // ending in a vowel or a Latin letter takes 의 alone. A blank name gives the empty string.
    assertEquals("민준이의", WidgetRenderer.possessive(" 민준 "));
    assertEquals("서아의", WidgetRenderer.possessive("서아"));
    assertEquals("Jay의", WidgetRenderer.possessive("Jay"));
    assertEquals("", WidgetRenderer.possessive("  "));
  }

  @Test
  public void upToTenTasksAreSegmentsAndMoreAreOneBar() {
    int lemon = 0xFFFFD52E;
    // 100 px at density 1: two segments of 48 px around a 4 px gap.
    Bitmap segments = WidgetRenderer.bar(app, 100, 8, 2, 1, false);
    assertEquals(lemon, segments.getPixel(24, 4));
    assertEquals(0, segments.getPixel(50, 4));
    assertEquals(0x40, segments.getPixel(76, 4) >>> 24);

    // Twenty tasks exceed ten, so this is one unbroken bar, half lemon for 10 of 20 done. That is
    // why x 48, a gap above, is lemon here.
    Bitmap bar = WidgetRenderer.bar(app, 100, 8, 20, 10, false);
    assertEquals(lemon, bar.getPixel(24, 4));
    assertEquals(lemon, bar.getPixel(48, 4));
    assertEquals(0x40, bar.getPixel(76, 4) >>> 24);

    // With the all-done flag, the filled bar is drawn in 0xFF1C1C1C instead of lemon.
    Bitmap allDone = WidgetRenderer.bar(app, 100, 8, 20, 20, true);
    assertEquals(0xFF1C1C1C, allDone.getPixel(76, 4));
  }
}
