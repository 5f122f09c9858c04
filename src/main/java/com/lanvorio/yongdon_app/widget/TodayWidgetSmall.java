package com.lanvorio.yongdon_app.widget;

/** 소형 위젯. */
public class TodayWidgetSmall extends TodayWidgetProvider {}
