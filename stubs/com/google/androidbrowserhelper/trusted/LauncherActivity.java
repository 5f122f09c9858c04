/*
 * Stand-in for the Trusted Web Activity library's launcher (android-browser-helper), which no
 * registry here serves. It keeps the calls that the app makes and overrides; the browser that
 * would host the web app is not rebuilt: the URL goes to it as a plain ACTION_VIEW intent.
 */
package com.google.androidbrowserhelper.trusted;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

public class LauncherActivity extends Activity {

  static final String METADATA_DEFAULT_URL = "android.support.customtabs.trusted.DEFAULT_URL";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The library's onCreate does more before this step, such as reading the activity's metadata
    // for splash screen and colors; this stub only checks shouldLaunchImmediately.
    if (shouldLaunchImmediately()) launchTwa();
  }

  /** Subclasses return false to hold the launch and call {@link #launchTwa()} later. */
  protected boolean shouldLaunchImmediately() {
    return true;
  }

  /** Hands the launching URL to the browser. */
  protected void launchTwa() {
    Uri url = getLaunchingUrl();
    if (url != null) startActivity(new Intent(Intent.ACTION_VIEW, url));
  }

  /** The intent's data when it has one, else the activity's DEFAULT_URL meta-data. */
  protected Uri getLaunchingUrl() {
    Uri data = getIntent().getData();
    if (data != null) return data;
    try {
      Bundle meta = getPackageManager()
          .getActivityInfo(getComponentName(), PackageManager.GET_META_DATA).metaData;
      String url = meta == null ? null : meta.getString(METADATA_DEFAULT_URL);
      return url == null ? null : Uri.parse(url);
    } catch (PackageManager.NameNotFoundException e) {
      return null;
    }
  }
}
