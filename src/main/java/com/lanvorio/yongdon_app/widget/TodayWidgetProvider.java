package com.lanvorio.yongdon_app.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/** 홈화면 위젯 공용 프로바이더.
 *
 *  onUpdate() 는 항상 두 단계로 동작합니다:
 *   1) 즉시 — {@link WidgetRenderer} 로 캐시 스냅샷을 다시 그림.
 *   2) 비동기 — 백그라운드 스레드에서 {@link WidgetSync} 로 새로 받아 다시 그림.
 *  goAsync() 로 PendingResult 를 잡아, 끝날 때 finish() 합니다.
 *
 *  브로드캐스트에 force 플래그가 실려 오면 그대로 fetchAndRender() 에 넘깁니다.
 */
public abstract class TodayWidgetProvider extends AppWidgetProvider {

  private boolean mForce;

  @Override
  public void onReceive(Context context, Intent intent) {
    // Captured here because the base onReceive dispatches to onUpdate() within the same call. A
    // missing extra means a normal refresh.
    mForce = intent.getBooleanExtra(WidgetSync.EXTRA_FORCE, false);
    super.onReceive(context, intent);
  }

  @Override
  public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
    // 캐시된 스냅샷으로 즉시 다시 그린다.
    WidgetRenderer.renderAll(context);

    // goAsync() keeps the broadcast alive after onUpdate() returns. finish() runs in finally, so
    // it is released even when the fetch throws.
    final PendingResult result = goAsync();
    // Only the application context goes to the thread, since it outlives this broadcast.
    final Context app = context.getApplicationContext();
    final boolean force = mForce;
    // 백그라운드에서 새로 받아 다시 그리고, 끝나면 브로드캐스트를 마친다.
    new Thread(() -> {
      try {
        WidgetSync.fetchAndRender(app, force);
      } finally {
        result.finish();
      }
    }, "ojal-widget").start();
  }

  @Override
  public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager,
      int appWidgetId, Bundle newOptions) {
    // 크기 등 옵션이 바뀌면 다시 그린다.
    WidgetRenderer.renderAll(context);
  }
}
