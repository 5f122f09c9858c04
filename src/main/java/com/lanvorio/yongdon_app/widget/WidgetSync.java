package com.lanvorio.yongdon_app.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * 위젯 데이터를 받아 다시 그리는 일을 맡는다.
 *
 * 네트워크가 실패하면 마지막으로 저장한 스냅샷을 그대로 다시 그린다.
 * 요청 간격은 평소 60초, 강제 갱신일 때 5초로 제한한다.
 */
public final class WidgetSync {

    private static final String PREFS = "ojal_widget_sync";
    private static final String KEY_LAST = "lastFetchAt";

    /** 일반 갱신의 최소 요청 간격. */
    private static final long MIN_GAP_MS = 60_000L;

    /** 강제 갱신의 최소 요청 간격. */
    private static final long FORCE_GAP_MS = 5_000L;

    /** 강제 갱신 브로드캐스트마다 붙이는 엑스트라. */
    static final String EXTRA_FORCE = "com.lanvorio.yongdon_app.widget.FORCE";

    private WidgetSync() {}

    /**
     * 연결이 안 되어 있으면 그리기만 하고, 연결됐으면 간격 제한을 통과한
     * 경우에만 네트워크를 타고, 아니면 저장된 스냅샷으로 다시 그린다.
     */
    static void fetchAndRender(Context context, boolean force) {
        WidgetStore store = new WidgetStore(context);
        String token = store.token();
        if (token == null) {
            WidgetRenderer.renderAll(context);
            return;
        }

        SharedPreferences prefs = context
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        long gap = force ? FORCE_GAP_MS : MIN_GAP_MS;
        // With no stored time the default 0 always passes. If the clock goes back, the difference
        // turns negative and fetches stay skipped until it passes the stored time. Example:
        // forced, last fetch 3 s ago → 3000 < 5000, so only redraw.
        if (now - prefs.getLong(KEY_LAST, 0) < gap) {
            WidgetRenderer.renderAll(context);
            return;
        }
        // 네트워크를 타기 전에 찍는다 — 실패한 요청도 같은 간격을 탄다.
        prefs.edit().putLong(KEY_LAST, now).apply();

        try {
            JSONObject data = WidgetApi.today(token);
            // Only an explicit "unlinked" state clears the link. Any other reply is stored as the
            // snapshot.
            if ("unlinked".equals(data.optString("state"))) {
                // 서버가 연결 해제를 알렸다 — 토큰과 스냅샷을 지운다.
                store.unlink();
            } else {
                store.saveSnapshot(data);
            }
        } catch (Exception e) {
            // 실패하면 마지막 스냅샷을 그대로 둔다.
        }
        // Redraws in every case: after unlinking, after saving, or with the kept snapshot after a
        // failure.
        WidgetRenderer.renderAll(context);
    }

    /**
     * 배치된 위젯마다 강제 갱신 브로드캐스트를 보내 데이터를 받아 다시
     * 그리게 한다.
     */
    public static void requestUpdate(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        for (Class<?> receiver : new Class<?>[] {
                TodayWidgetSmall.class, TodayWidgetMedium.class
        }) {
            int[] ids = manager.getAppWidgetIds(
                    new ComponentName(context, receiver));
            if (ids.length == 0) continue;   // 배치된 위젯이 없는 쪽은 건너뛴다.
            // The explicit target class delivers the broadcast only to this app's provider.
            // EXTRA_FORCE selects the shorter 5-second gap.
            context.sendBroadcast(new Intent(context, receiver)
                    .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
                    .putExtra(EXTRA_FORCE, true));
        }
    }
}
