package com.lanvorio.yongdon_app.widget;

/** 중형 위젯. */
public class TodayWidgetMedium extends TodayWidgetProvider {}
