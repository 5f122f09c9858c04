package com.lanvorio.yongdon_app;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.lanvorio.yongdon_app.widget.WidgetSync;

/** TWA 런처 — 버전 쿼리 붙이기 + 첫 진입 POST_NOTIFICATIONS 권한 요청.
 *
 *  권한 미결정이면 shouldLaunchImmediately() 가 false 를 반환해 런처가 TWA 를
 *  보류 → 대화상자 결과를 받은 뒤 launchTwa() 로 재개. 거절해도 동일하게 진행.
 */
public class LauncherActivity
    extends com.google.androidbrowserhelper.trusted.LauncherActivity {

  private static final int REQUEST_NOTIFICATIONS = 1001;
  private static final String PREFS = "twa_notification";
  private static final String KEY_ASKED = "asked";

  private boolean mWaitingForPermission;

  @Override
  protected boolean shouldLaunchImmediately() {
    // 권한을 물어야 하는 경우엔 TWA 를 바로 띄우지 않는다 — 대화상자 결과 후 재개.
    mWaitingForPermission = shouldAskForNotifications();
    return !mWaitingForPermission;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // 위젯 갱신을 요청해 둔다.
    WidgetSync.requestUpdate(this);

    // Read only after super.onCreate(), because that is where the base launcher calls
    // shouldLaunchImmediately() and sets this flag.
    if (mWaitingForPermission) {
      // Marked as asked before the dialog shows. Leaving without answering still counts, so the
      // prompt appears at most once per install.
      getSharedPreferences(PREFS, MODE_PRIVATE).edit()
          .putBoolean(KEY_ASKED, true).apply();
      requestPermissions(
          new String[] {Manifest.permission.POST_NOTIFICATIONS},
          REQUEST_NOTIFICATIONS);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
      @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Other request codes pass through. The flag check ensures launchTwa() runs only once, for the
    // launch that was held back.
    if (requestCode == REQUEST_NOTIFICATIONS && mWaitingForPermission) {
      mWaitingForPermission = false;
      // 결과와 무관하게 TWA 를 띄운다 (거절 = 푸시만 안 갈 뿐 앱 정상 동작).
      launchTwa();
    }
  }

  /** 런처가 TWA 로 여는 URL 에 앱 버전(appv) 파라미터를 붙인다. */
  @Override
  protected Uri getLaunchingUrl() {
    Uri uri = super.getLaunchingUrl();
    try {
      String version = getPackageManager()
          .getPackageInfo(getPackageName(), 0).versionName;
      // If the URL or versionName is null, the URL is returned unchanged. Example result:
      // "...?appv=2.1.1".
      if (uri != null && version != null) {
        return uri.buildUpon().appendQueryParameter("appv", version).build();
      }
    } catch (PackageManager.NameNotFoundException ignored) {
    }
    return uri;
  }

  /** Android 13+ 이고 아직 권한이 없으며, 이 앱에서 한 번도 묻지 않았으면 true. */
  private boolean shouldAskForNotifications() {
    // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices are never
    // asked.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false;
    if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
        == PackageManager.PERMISSION_GRANTED) return false;
    return !getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean(KEY_ASKED, false);
  }
}
