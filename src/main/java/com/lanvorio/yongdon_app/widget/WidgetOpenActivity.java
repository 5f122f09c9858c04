package com.lanvorio.yongdon_app.widget;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.lanvorio.yongdon_app.LauncherActivity;
import com.lanvorio.yongdon_app.R;

import org.json.JSONObject;

// 오늘 치를 다 했고 아직 물어본 적이 없을 때만 ?send=1 로 본앱을 열어 확인 창을 띄운다.
/** 위젯 탭 진입점 — 오늘 치를 다 끝냈으면 send=1 딥링크로 열고,
 *  아니면 앱을 평소처럼 연다. */
public class WidgetOpenActivity extends Activity {

  @Override
  protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    // 백그라운드 위젯 갱신을 요청해 두고 바로 연다.
    WidgetSync.requestUpdate(this);

    JSONObject snapshot = new WidgetStore(this).snapshot();
    Intent target;
    // The deep link goes through LauncherActivity so it still opens in the TWA with appv appended.
    if (readyToTell(snapshot)) {
      Uri deepLink = Uri.parse(getString(R.string.default_url)).buildUpon()
          .appendQueryParameter("send", "1")
          .build();
      target = new Intent(Intent.ACTION_VIEW, deepLink, this, LauncherActivity.class);
    } else {
      // 그 외에는 앱을 평소처럼 연다.
      target = getPackageManager().getLaunchIntentForPackage(getPackageName());
      // Null when the package has no launcher entry. Then nothing is started, but this activity
      // still finishes.
      if (target != null) target.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    }
    if (target != null) {
      // Starts the app in its own task, since this entry point closes immediately.
      target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(target);
    }
    finish();
  }

  /** 스냅샷 state 의 라이트 상태 값. */
  private static final String STATE_LITE = "lite";

  /** 오늘 치를 다 했고(total > 0, done >= total) 아직 물어본 적이 없을 때(asked 미설정)만
   *  확인 창으로 바로 연다. */
  private static boolean readyToTell(JSONObject snap) {
    // A lite snapshot never opens the prompt.
    if (snap == null || STATE_LITE.equals(snap.optString("state"))) return false;
    // 날이 바뀌고 아직 갱신 전이면 어제 것이다 — 쓰지 않는다.
    if (!WidgetRenderer.todayKst().equals(snap.optString("date"))) return false;
    int total = snap.optInt("total", 0);
    // Example: total 3, done 3, asked unset gives true. Total 0 is always false.
    return total > 0 && snap.optInt("done", 0) >= total && !snap.optBoolean("asked", false);
  }
}
