package com.lanvorio.yongdon_app;

public final class R {
  public static final class color {
    public static int colorPrimary = 2130837509;
    public static int backgroundColor = 2130837504;
    public static int navigationColor = 2130837510;
    private color() {}
  }
  public static final class dimen {
    public static int setup_side = 2130903064;
    private dimen() {}
  }
  public static final class id {
    public static int root = 2131034193, bar = 2131034152, headline = 2131034175, code = 2131034161, message = 2131034183;
    public static int d0 = 2131034163, d1 = 2131034164, d2 = 2131034165, d3 = 2131034166, d4 = 2131034167, d5 = 2131034168;
    public static int connect = 2131034162, error = 2131034172, done = 2131034171, desc = 2131034169, title = 2131034219;
    public static int row0 = 2131034194, row0_icon = 2131034195, row0_text = 2131034196;
    public static int row1 = 2131034197, row1_icon = 2131034198, row1_text = 2131034199;
    public static int row2 = 2131034200, row2_icon = 2131034201, row2_text = 2131034202;
    public static int row3 = 2131034203, row3_icon = 2131034204, row3_text = 2131034205;
    public static int rows = 2131034206, action = 2131034145, sub = 2131034207, kid = 2131034180;
    public static int pinSmall = 2131034190, pinMedium = 2131034189, pinHelp = 2131034188, form = 2131034174;
    public static int close = 2131034160;
    private id() {}
  }
  public static final class layout {
    public static int widget_small = 2131165195, widget_medium = 2131165194, activity_widget_setup = 2131165184;
    private layout() {}
  }
  public static final class mipmap {
    public static int ic_launcher = 2131230720;
    private mipmap() {}
  }
  public static final class drawable {
    public static int splash = 2130968597, splash_blank = 2130968598;
    public static int setup_button = 2130968595, setup_box_off = 2130968593, setup_box_on = 2130968594, setup_info = 2130968596;
    public static int ic_widget_todo = 2130968580, ic_widget_done = 2130968578, ic_widget_done_on_lemon = 2130968579;
    public static int widget_row_todo = 2130968606, widget_row_done = 2130968604, widget_row_on_lemon = 2130968605;
    public static int widget_bg_yellow = 2130968600, widget_bg_white = 2130968599;
    public static int widget_preview_small = 2130968603, widget_preview_medium = 2130968602;
    public static int widget_mascot = 2130968601, ic_notification_icon = 2130968576;
    private drawable() {}
  }
  public static final class string {
    public static int app_name = 2131296256, asset_statements = 2131296257, default_url = 2131296259;
    public static int setup_title = 2131296282, setup_desc = 2131296271, setup_label = 2131296275;
    public static int setup_pin_medium = 2131296279, setup_code_label = 2131296268, setup_pin_small = 2131296281, setup_pin_or_manual = 2131296280, setup_pin_help = 2131296278;
    public static int setup_info = 2131296274, setup_note = 2131296277, setup_connect = 2131296269, setup_connecting = 2131296270, setup_already_placed = 2131296266, setup_close = 2131296267;
    public static int setup_network_error = 2131296276, setup_done_title = 2131296273, setup_done_desc = 2131296272;
    public static int widget_lite = 2131296288, widget_lite_sub = 2131296289, widget_tap_to_tell = 2131296305, widget_new_day = 2131296298, widget_need_link = 2131296296, widget_need_link_sub = 2131296297;
    public static int widget_asked = 2131296286, widget_all_done = 2131296285, widget_loading = 2131296290, widget_no_items = 2131296299, widget_no_items_sub = 2131296300;
    public static int widget_row_todo = 2131296302, widget_row_done = 2131296301, widget_left = 2131296287, widget_more = 2131296295, widget_money = 2131296294;
    public static int widget_small_label = 2131296304, widget_small_desc = 2131296303, widget_medium_label = 2131296292, widget_medium_title = 2131296293, widget_medium_desc = 2131296291;
    private string() {}
  }
  public static final class style {
    public static int Theme_LauncherActivity = 2131361799, SetupButton = 2131361792, SetupDigit = 2131361793, Theme_WidgetSetup = 2131361800;
    private style() {}
  }
  public static final class xml {
    public static int filepaths = 2131492864, widget_small_info = 2131492867, widget_medium_info = 2131492866;
    private xml() {}
  }
  private R() {}
}
