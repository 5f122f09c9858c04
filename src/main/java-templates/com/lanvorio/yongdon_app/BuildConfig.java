package com.lanvorio.yongdon_app;

/** 자동 생성됨 — 편집 금지. */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lanvorio.yongdon_app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 9;
  public static final String VERSION_NAME = "2.1.1";
  public static final String FUNCTIONS_BASE = "${functions.base}";
}
