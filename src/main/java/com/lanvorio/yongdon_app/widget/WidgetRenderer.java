/*
 * Builds the home-screen widget views for a small and a medium layout from the snapshot kept in
 * WidgetStore; nothing is fetched here. renderAll rebuilds every placed instance through build,
 * which either shows a state message via message or fills in the progress layout with text, bar
 * and rows. All visible text is drawn into white bitmaps with a cached asset font and then tinted
 * through color, which chooses between day and night colors. Bar and text bitmaps share one width,
 * derived from the minimum width the launcher reports for each widget id.
 */
package com.lanvorio.yongdon_app.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.text.LineBreakConfig;
import android.os.Build;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.lanvorio.yongdon_app.R;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/** 위젯 뷰를 직접 조립한다. 저장된 스냅샷만 그린다. */
final class WidgetRenderer {

    private static final int INK = 0xFF1C1C1C;
    private static final int INK_NIGHT = 0xFFF2F0EA;
    private static final int SUB = 0xFF616161;
    private static final int SUB_NIGHT = 0xFFB4B2AA;
    private static final int LEMON = 0xFFFFD52E;
    private static final int TRACK = 0x40807F78;
    private static final int TRACK_ON_YELLOW = 0x33000000;
    private static final int ROW = 0xFF3F3F3F;
    private static final int ROW_DONE = 0xFF037958;
    private static final int ROW_NIGHT = 0xFFE4E2DC;
    private static final int ROW_DONE_NIGHT = 0xFF7FE3C0;
    /** 위젯에 표시할 수 있는 최대 행. 넘치면 마지막 행에 남은 개수를 보인다. */
    private static final int[] ROWS = {R.id.row0, R.id.row1, R.id.row2, R.id.row3};
    /**
     * Parallel to ROWS: index i of ROWS, ROW_ICONS and ROW_TEXTS addresses the container, icon and
     * label of the same row.
     */
    private static final int[] ROW_ICONS = {R.id.row0_icon, R.id.row1_icon, R.id.row2_icon, R.id.row3_icon};
    private static final int[] ROW_TEXTS = {R.id.row0_text, R.id.row1_text, R.id.row2_text, R.id.row3_text};

    private WidgetRenderer() {}

    /**
     * Pushes a new RemoteViews to every placed instance of both providers, passing medium=false
     * for the small provider and true for the medium one.
     */
    static void renderAll(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        for (int id : manager.getAppWidgetIds(new ComponentName(context, TodayWidgetSmall.class))) {
            manager.updateAppWidget(id, build(context, manager, id, false));
        }
        for (int id : manager.getAppWidgetIds(new ComponentName(context, TodayWidgetMedium.class))) {
            manager.updateAppWidget(id, build(context, manager, id, true));
        }
    }

    /** 한국 시간 기준 오늘 날짜 키. */
    static String todayKst() {
        // Locale.US keeps the digits ASCII on any device locale, so the result compares as a plain
        // string against the snapshot's "date" field.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
        return f.format(new Date());
    }

    /**
     * The checks run in a fixed order: not linked, then no snapshot, then the "lite" state, then a
     * date other than today, then no items. Only a linked, current, non-empty snapshot reaches the
     * progress layout.
     */
    static RemoteViews build(Context context, AppWidgetManager manager, int id, boolean medium) {
        RemoteViews views = new RemoteViews(context.getPackageName(),
                medium ? R.layout.widget_medium : R.layout.widget_small);
        WidgetStore store = new WidgetStore(context);
        JSONObject snap = store.snapshot();
        String kid = store.kidName();
        // The background starts white on every build and switches to yellow further down only when
        // everything is done.
        views.setInt(R.id.root, "setBackgroundResource", R.drawable.widget_bg_white);

        if (!store.linked()) {
            message(context, manager, id, views, medium, kid,
                    context.getString(R.string.widget_need_link),
                    context.getString(R.string.widget_need_link_sub));
            // An unlinked widget opens the setup screen when tapped. Every other state opens the
            // app through appIntent, which is attached before any later return.
            views.setOnClickPendingIntent(R.id.root, setupIntent(context));
            return views;
        }
        views.setOnClickPendingIntent(R.id.root, appIntent(context));

        if (snap == null) {
            message(context, manager, id, views, medium, kid,
                    context.getString(R.string.widget_loading), "");
            return views;
        }
        if ("lite".equals(snap.optString("state"))) {
            message(context, manager, id, views, medium, kid,
                    context.getString(R.string.widget_lite),
                    context.getString(R.string.widget_lite_sub));
            return views;
        }
        // 날짜가 오늘이 아닌 스냅샷은 그리지 않는다.
        if (!todayKst().equals(snap.optString("date"))) {
            message(context, manager, id, views, medium, kid,
                    context.getString(R.string.widget_new_day), "");
            return views;
        }
        JSONArray items = snap.optJSONArray("items");
        // "total" wins when present; otherwise the item count is used. A snapshot with no "items"
        // array therefore ends up in the empty message even if it reports a total.
        int total = snap.optInt("total", items == null ? 0 : items.length());
        int done = snap.optInt("done", 0);
        if (total == 0 || items == null) {
            message(context, manager, id, views, medium, kid,
                    context.getString(R.string.widget_no_items),
                    context.getString(R.string.widget_no_items_sub));
            return views;
        }
        boolean allDone = done >= total;     // 넘치게 답한 경우도 완료로 친다
        // Negative when done exceeds total, but left is only shown while allDone is false.
        int left = total - done;
        if (allDone) views.setInt(R.id.root, "setBackgroundResource", R.drawable.widget_bg_yellow);
        String headline = allDone
                ? context.getString(R.string.widget_all_done)
                : context.getString(R.string.widget_left, left);
        String action = context.getString(snap.optBoolean("asked")
                ? R.string.widget_asked : R.string.widget_tap_to_tell);
        int barWidth = barWidthDp(manager, id, medium);
        // Bar height in dp, handed to bar, which scales it by density.
        int segmentHeight = medium ? 7 : 8;

        Bitmap bar = bar(context, barWidth, segmentHeight, total, done, allDone);
        int textWidth = textWidthPx(context, manager, id, medium);

        if (medium) {
            text(context, views, R.id.title, title(kid), 16, 2, textWidth, allDone);
            // Medium has no separate action view, so when all is done the action text is joined to
            // the headline inside the same two-line bitmap.
            text(context, views, R.id.headline, allDone ? headline + " " + action : headline,
                    14, 2, textWidth, allDone);
            views.setViewVisibility(R.id.bar, View.VISIBLE);
            views.setImageViewBitmap(R.id.bar, bar);
            rows(context, views, items, allDone);
            return views;
        }
        text(context, views, R.id.kid, kid.isEmpty()
                        ? context.getString(R.string.app_name) : kid, 14, 1, textWidth - dp(context, 34), allDone);
        text(context, views, R.id.headline, headline, 21, 2, textWidth, allDone);
        views.setViewVisibility(R.id.action, allDone ? View.VISIBLE : View.GONE);
        if (allDone) text(context, views, R.id.action, action, 14, 1, textWidth, true);
        views.setViewVisibility(R.id.bar, View.VISIBLE);
        views.setImageViewBitmap(R.id.bar, bar);
        // The "done/total" line is shown only while work remains; when all is done its place goes
        // to the action line.
        views.setViewVisibility(R.id.sub, allDone ? View.GONE : View.VISIBLE);
        String sub = done + "/" + total;
        // Money is appended only when the field is present, not JSON null, and positive. For
        // example done 2, total 5, money 3000 gives "2/5 · " followed by widget_money with
        // "3,000", formatted with Korean digit grouping.
        if (!snap.isNull("money") && snap.optInt("money", 0) > 0) {
            sub += " · " + context.getString(R.string.widget_money,
                    NumberFormat.getIntegerInstance(Locale.KOREA).format(snap.optInt("money")));
        }
        views.setTextViewText(R.id.sub, sub);
        color(context, views, R.id.sub, "setTextColor", SUB, SUB_NIGHT);
        return views;
    }

    private static void message(Context context, AppWidgetManager manager, int id, RemoteViews views,
                                boolean medium, String kid, String headline, String sub) {
        // Hides the bar because a message state has no progress to show.
        views.setViewVisibility(R.id.bar, View.GONE);
        int textWidth = textWidthPx(context, manager, id, medium);
        if (medium) {
            text(context, views, R.id.title, title(kid), 16, 2, textWidth, false);
            views.setViewVisibility(R.id.headline, View.GONE);
            views.setViewVisibility(R.id.rows, View.GONE);
            views.setViewVisibility(R.id.message, View.VISIBLE);
            // Medium shows plain message text instead of the headline and rows. A non-empty sub
            // goes on a second line.
            views.setTextViewText(R.id.message, sub.isEmpty() ? headline : headline + "\n" + sub);
            color(context, views, R.id.message, "setTextColor", ROW, ROW_NIGHT);
            return;
        }
        text(context, views, R.id.kid, kid.isEmpty() ? context.getString(R.string.app_name) : kid, 14, 1, textWidth - dp(context, 34), false);
        text(context, views, R.id.headline, headline, 21, 2, textWidth, false);
        views.setViewVisibility(R.id.action, View.GONE);
        // An empty sub hides the sub line instead of leaving a blank line.
        views.setViewVisibility(R.id.sub, sub.isEmpty() ? View.GONE : View.VISIBLE);
        views.setTextViewText(R.id.sub, sub);
        color(context, views, R.id.sub, "setTextColor", SUB, SUB_NIGHT);
    }

    private static void rows(Context context, RemoteViews views, JSONArray items, boolean allDone) {
        views.setViewVisibility(R.id.rows, View.VISIBLE);
        views.setViewVisibility(R.id.message, View.GONE);
        // Entries that are not JSON objects are skipped, so they take no row.
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject o = items.optJSONObject(i);
            if (o != null) list.add(o);
        }
        int hidden = 0;
        // 행이 넘치면 할 일을 먼저 보이고, 마지막 행에 남은 개수를 쓴다.
        if (list.size() > ROWS.length) {
            List<JSONObject> t = new ArrayList<>();
            List<JSONObject> d = new ArrayList<>();
            // The split keeps each group in its original order, and to-do items end up first.
            for (JSONObject o : list) (o.optBoolean("done") ? d : t).add(o);
            t.addAll(d);                                  // 할 일 우선, 그다음 한 일
            // Example: six items, two done. The list becomes four to-do items then two done ones,
            // the first three to-do items are shown, and hidden = 6 - 3 = 3 goes in the fourth
            // row.
            hidden = list.size() - (ROWS.length - 1);
            list = t.subList(0, ROWS.length - 1);
        }
        for (int i = 0; i < ROWS.length; i++) {
            if (i < list.size()) {
                JSONObject o = list.get(i);
                boolean done = o.optBoolean("done");
                views.setViewVisibility(ROWS[i], View.VISIBLE);
                views.setInt(ROWS[i], "setBackgroundResource",
                        allDone ? R.drawable.widget_row_on_lemon
                                : (done ? R.drawable.widget_row_done : R.drawable.widget_row_todo));
                views.setViewVisibility(ROW_ICONS[i], View.VISIBLE);
                views.setImageViewResource(ROW_ICONS[i], allDone
                        ? R.drawable.ic_widget_done_on_lemon
                        : (done ? R.drawable.ic_widget_done : R.drawable.ic_widget_todo));
                views.setTextViewText(ROW_TEXTS[i], o.optString("t"));
                views.setContentDescription(ROWS[i], context.getString(done ? R.string.widget_row_done
                        : R.string.widget_row_todo, o.optString("t")));
                // On the yellow all-done background the night color is forced to the day done
                // color, so rows stay readable in dark mode.
                color(context, views, ROW_TEXTS[i], "setTextColor",
                        done ? ROW_DONE : ROW,
                        allDone ? ROW_DONE : (done ? ROW_DONE_NIGHT : ROW_NIGHT));
            } else if (i == list.size() && hidden > 0) {
                views.setViewVisibility(ROWS[i], View.VISIBLE);
                views.setInt(ROWS[i], "setBackgroundResource", R.drawable.widget_row_todo);
                views.setViewVisibility(ROW_ICONS[i], View.GONE);
                views.setTextViewText(ROW_TEXTS[i], context.getString(R.string.widget_more, hidden));
                views.setContentDescription(ROWS[i], context.getString(R.string.widget_more, hidden));
                color(context, views, ROW_TEXTS[i], "setTextColor", SUB, SUB_NIGHT);
            } else {
                // INVISIBLE rather than GONE, so unused rows still take their space and the layout
                // height stays fixed.
                views.setViewVisibility(ROWS[i], View.INVISIBLE);
            }
        }
    }

    private static int textWidthPx(Context context, AppWidgetManager manager, int id, boolean medium) {
        // Text bitmaps use the bar's dp width converted to pixels, so text and bar line up.
        return dp(context, barWidthDp(manager, id, medium));
    }

    private static void color(Context context, RemoteViews views, int viewId, String method, int day, int night) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From API 31 the launcher applies the day or night color when the views are shown, so
            // a theme switch takes effect without rebuilding.
            views.setColorInt(viewId, method, day, night);
        } else {   // API 31 미만은 호출 시점의 야간 모드로 색을 고른다
            views.setInt(viewId, method, night(context) ? night : day);
        }
    }

    private static boolean night(Context context) {
        return (context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    private static int dp(Context context, int value) {
        // Rounds to the nearest pixel. For example 34dp at density 2.75 gives 93.5, which rounds
        // to 94.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Process-wide cache filled by font(). The fallback is cached too, so a failed asset load is
     * not retried.
     */
    private static Typeface sFont;

    /** 에셋 폰트를 한 번만 읽고, 실패하면 기본 굵은 글꼴을 쓴다. */
    static Typeface font(Context context) {
        if (sFont == null) {
            try {
                sFont = Typeface.createFromAsset(context.getAssets(), "fonts/nanum_square_round_eb.ttf");
            } catch (RuntimeException e) {
                sFont = Typeface.DEFAULT_BOLD;
            }
        }
        return sFont;
    }

    private static void text(Context context, RemoteViews views, int id, String text, float sp,
                             int maxLines, int widthPx, boolean done) {
        views.setViewVisibility(id, View.VISIBLE);
        // The text is drawn in white and tinted later by setColorFilter, so one bitmap works in
        // both day and night. The width is clamped to at least 1 because bitmaps cannot have a
        // zero dimension.
        views.setImageViewBitmap(id, textBitmap(
                context, text, sp, 0xFFFFFFFF, Math.max(1, widthPx), maxLines));
        // When done, INK is used in both modes because the text sits on the yellow background.
        color(context, views, id, "setColorFilter", INK, done ? INK : INK_NIGHT);
        // 이미지로 그린 텍스트라 스크린리더용 설명을 따로 단다. 줄바꿈은 공백으로 바꾼다.
        views.setContentDescription(id, text.replace('\n', ' '));
    }

    /** 텍스트를 커스텀 폰트 비트맵으로 그려 RemoteViews의 이미지로 쓴다. */
    static Bitmap textBitmap(Context context, String text, float sp, int color, int widthPx, int maxLines) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(font(context));
        paint.setTextLocale(Locale.KOREA);
        paint.setColor(color);
        // Converts sp to pixels with the display metrics, so the user's font scale also enlarges
        // the bitmap text.
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                context.getResources().getDisplayMetrics()));
        StaticLayout.Builder b = StaticLayout.Builder
                .obtain(text, 0, text.length(), paint, widthPx)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setLineSpacing(0f, 1.12f)
                .setIncludePad(false)
                .setMaxLines(maxLines)
                .setEllipsize(TextUtils.TruncateAt.END);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // 구 단위로 줄을 바꿔 단어 중간에서 끊기지 않게 한다.
            b.setLineBreakConfig(new LineBreakConfig.Builder()
                    .setLineBreakWordStyle(LineBreakConfig.LINE_BREAK_WORD_STYLE_PHRASE).build());
        }
        StaticLayout layout = b.build();
        // Bitmap height follows the laid-out text, which is capped by maxLines and ellipsized at
        // the end. It is at least 1 so an empty string still gives a valid bitmap.
        Bitmap bitmap = Bitmap.createBitmap(widthPx, Math.max(1, layout.getHeight()), Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** 런처가 준 위젯 최소 폭에서 진행바 폭(dp)을 계산한다. */
    private static int barWidthDp(AppWidgetManager manager, int id, boolean medium) {
        Bundle options = manager.getAppWidgetOptions(id);
        int widget = options == null ? 0 : options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0);
        // Falls back to 250dp for medium and 110dp for small when the launcher reports no width.
        if (widget <= 0) widget = medium ? 250 : 110;
        if (medium) {
            int safe = widget - 40;
            // Example with a 250dp medium widget: (250 - 40) * 0.90 / 2.15 = 87.9, truncated to
            // 87. A 110dp small widget gives 110 - 32 = 78. Both results are floored at 60.
            return Math.max(60, (int) (safe * 0.90f / 2.15f));
        }
        return Math.max(60, widget - 32);
    }

    /** 진행바 비트맵. 10개 이하면 칸으로 나누고, 그보다 많으면 하나의 막대로 채운다. */
    static Bitmap bar(Context context, int widthDp, int heightDp, int total, int done, boolean allDone) {
        float density = context.getResources().getDisplayMetrics().density;
        int width = Math.max(1, Math.round(widthDp * density));
        int height = Math.max(1, Math.round(heightDp * density));
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // A corner radius of half the height makes every segment a pill shape.
        float radius = height / 2f;
        int filled = allDone ? INK : LEMON;
        int empty = allDone ? TRACK_ON_YELLOW : TRACK;
        if (total <= 10) {
            float gap = 4f * density;
            // Segment width shares out what remains after the gaps. For example a 156px bar at
            // density 2 with total 5 has gaps of 8px, so w = (156 - 32) / 5 = 24.8px.
            float w = (width - gap * (total - 1)) / total;
            for (int i = 0; i < total; i++) {
                p.setColor(i < done ? filled : empty);
                float x = i * (w + gap);
                c.drawRoundRect(new RectF(x, 0, x + w, height), radius, radius, p);
            }
        } else {
            p.setColor(empty);
            c.drawRoundRect(new RectF(0, 0, width, height), radius, radius, p);
            p.setColor(filled);
            // The fill is never narrower than the height, so it still draws as a full pill. For
            // example 1 of 20 on a 156px by 16px bar gives 7.8px, raised to 16. The min(1f) keeps
            // over-completion from running past the track.
            float w = Math.max(height, width * Math.min(1f, (float) done / total));
            // Nothing is drawn when done is 0, which leaves only the track.
            if (done > 0) c.drawRoundRect(new RectF(0, 0, w, height), radius, radius, p);
        }
        return b;
    }

    /** 이름이 있으면 소유격을 붙여 두 줄 제목을 만든다. */
    private static String title(String kid) {
        // Without a name, the title is a single line.
        if (kid.trim().isEmpty()) return "오늘 할 일";
        return possessive(kid) + "\n오늘 할 일";
    }

    /** 마지막 글자에 받침이 있으면 '이의', 없으면 '의'를 붙인다. */
    static String possessive(String kid) {
        String k = kid.trim();
        if (k.isEmpty()) return "";
        char c = k.charAt(k.length() - 1);
        // Precomposed Hangul syllables run from '가' to '힣' with 28 final-consonant variants each,
        // index 0 meaning no final consonant. So "사랑" gives "사랑이의" and "하루" gives "하루의". A
        // non-Hangul last character counts as having no final consonant.
        boolean batchim = c >= '가' && c <= '힣' && (c - '가') % 28 != 0;
        return k + (batchim ? "이의" : "의");
    }

    private static PendingIntent appIntent(Context context) {
        // A tap on a linked widget opens WidgetOpenActivity in a new task, which is needed because
        // the launch comes from outside any activity.
        return PendingIntent.getActivity(context, 1,
                new Intent(context, WidgetOpenActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent setupIntent(Context context) {
        // Used only while the widget is unlinked, and it leads to WidgetSetupActivity.
        return PendingIntent.getActivity(context, 2,
                new Intent(context, WidgetSetupActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
