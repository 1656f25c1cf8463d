package com.vellanex.damishoppingassistant;

public final class R {
  private R() {}

  public static final class color {
    public static int black = 0x7f020002;

    public static int ic_launcher_background = 0x7f020005;

    public static int purple_200 = 0x7f020008;

    public static int purple_500 = 0x7f020009;

    public static int purple_700 = 0x7f02000a;

    public static int teal_200 = 0x7f02000b;

    public static int teal_700 = 0x7f02000c;

    public static int white = 0x7f02000f;

    private color() {}
  }

  public static final class drawable {
    public static int ic_info = 0x7f040008;

    public static int icon_login_page = 0x7f040009;

    public static int logo_orange_background = 0x7f040013;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;

    public static int ic_launcher_foreground = 0x7f080001;

    public static int ic_launcher_round = 0x7f080002;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0a0002;

    public static int error_data_loading = 0x7f0a0010;

    public static int error_download_failed = 0x7f0a0011;

    public static int error_insufficient_amount = 0x7f0a0012;

    public static int error_invalid_download_url = 0x7f0a0013;

    public static int error_login_failed = 0x7f0a0014;

    public static int error_network_error_relogin = 0x7f0a0015;

    public static int error_network_timeout = 0x7f0a0016;

    public static int error_network_unavailable = 0x7f0a0017;

    public static int error_server_unavailable = 0x7f0a0018;

    public static int error_session_expired = 0x7f0a0019;

    public static int error_unknown = 0x7f0a001a;

    public static int error_version_check_failed = 0x7f0a001b;

    public static int error_wechat_not_followed = 0x7f0a001c;

    public static int error_wechat_not_installed = 0x7f0a001d;

    public static int msg_already_latest_version = 0x7f0a0062;

    public static int success_withdrawal_submitted = 0x7f0a0070;

    public static int withdrawal_action_open_wechat_search_mp = 0x7f0a0076;

    public static int withdrawal_rule_new_user_value = 0x7f0a0077;

    public static int withdrawal_steps_headline = 0x7f0a0078;

    private string() {}
  }

  public static final class style {
    public static int Theme_Damishoppingassistant = 0x7f0b000c;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 0x7f0d0000;

    public static int data_extraction_rules = 0x7f0d0001;

    public static int file_paths = 0x7f0d0002;

    public static int network_security_config = 0x7f0d0003;

    private xml() {}
  }
}
