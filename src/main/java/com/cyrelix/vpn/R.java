package com.cyrelix.vpn;

public final class R {
  private R() {
  }

  public static final class drawable {
    public static int ic_ghost_logo = 2131165277;
    public static int ic_launcher = 2131165278;

    private drawable() {
    }
  }

  public static final class string {
    public static int about = 2131492891;
    public static int about_version = 2131492892;
    public static int account = 2131492893;
    public static int account_deletion = 2131492894;
    public static int account_deletion_url = 2131492895;
    public static int app_name = 2131492897;
    public static int back = 2131492898;
    public static int check_for_updates = 2131492906;
    public static int code = 2131492909;
    public static int coming_soon = 2131492910;
    public static int connect = 2131492912;
    public static int connecting = 2131492913;
    public static int connection_mode = 2131492914;
    public static int connection_settings = 2131492915;
    public static int devices = 2131492918;
    public static int disconnect = 2131492919;
    public static int email = 2131492921;
    public static int enter_code = 2131492922;
    public static int enter_telegram_code = 2131492923;
    public static int family = 2131492924;
    public static int google_continue_in_browser = 2131492925;
    public static int google_login = 2131492926;
    public static int google_open_browser = 2131492927;
    public static int google_return_to_app = 2131492928;
    public static int kill_switch = 2131492931;
    public static int kill_switch_summary = 2131492932;
    public static int language = 2131492933;
    public static int language_system = 2131492934;
    public static int load = 2131492935;
    public static int load_unavailable = 2131492936;
    public static int login = 2131492937;
    public static int login_google_note = 2131492938;
    public static int login_section_code = 2131492939;
    public static int login_section_google = 2131492940;
    public static int login_tab_email = 2131492941;
    public static int login_tab_telegram = 2131492942;
    public static int logout = 2131492943;
    public static int menu = 2131493000;
    public static int open_pricing = 2131493005;
    public static int open_source_licenses = 2131493006;
    public static int open_telegram_bot = 2131493007;
    public static int open_wifi_settings = 2131493008;
    public static int phone = 2131493009;
    public static int ping_caption = 2131493010;
    public static int ping_measuring = 2131493011;
    public static int ping_ms = 2131493012;
    public static int ping_unavailable = 2131493013;
    public static int pricing_url_pattern = 2131493014;
    public static int privacy_policy = 2131493015;
    public static int privacy_policy_url = 2131493016;
    public static int proxy_channel_name = 2131493017;
    public static int proxy_connected = 2131493018;
    public static int proxy_endpoint = 2131493019;
    public static int proxy_manual_note = 2131493020;
    public static int proxy_mobile_note = 2131493021;
    public static int proxy_mode = 2131493022;
    public static int proxy_mode_android_tunnel_hint = 2131493023;
    public static int proxy_mode_details_collapse = 2131493024;
    public static int proxy_mode_details_expand = 2131493025;
    public static int proxy_mode_summary = 2131493026;
    public static int proxy_mode_summary_system = 2131493027;
    public static int proxy_mode_unavailable_runtime = 2131493028;
    public static int proxy_system_note = 2131493029;
    public static int refresh_servers = 2131493032;
    public static int resend_code = 2131493033;
    public static int resend_code_in = 2131493034;
    public static int revoke = 2131493035;
    public static int select_server = 2131493037;
    public static int select_server_action = 2131493038;
    public static int select_server_below = 2131493039;
    public static int select_server_hint = 2131493040;
    public static int send_code = 2131493042;
    public static int server_list_subtitle = 2131493043;
    public static int server_list_title = 2131493044;
    public static int servers = 2131493045;
    public static int settings = 2131493046;
    public static int split_traffic = 2131493047;
    public static int store_open_error = 2131493049;
    public static int subscription_inactive = 2131493050;
    public static int telegram = 2131493053;
    public static int telegram_bot = 2131493054;
    public static int telegram_bot_hint = 2131493055;
    public static int telegram_builtin_tunnel_compat = 2131493056;
    public static int telegram_builtin_tunnel_compat_summary = 2131493057;
    public static int users = 2131493061;
    public static int users_unavailable = 2131493062;
    public static int verify = 2131493063;
    public static int vpn_channel_name = 2131493064;
    public static int vpn_connected = 2131493065;
    public static int vpn_disclosure_accept = 2131493066;
    public static int vpn_disclosure_body = 2131493067;
    public static int vpn_disclosure_title = 2131493068;
    public static int vpn_ip_verify_failed = 2131493069;
    public static int vpn_mode = 2131493070;
    public static int vpn_mode_summary = 2131493071;
    public static int vpn_mode_unavailable_runtime = 2131493072;
    public static int vpn_permission_unavailable = 2131493073;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_CyreLixVPN = 2131558669;

    private style() {
    }
  }
}
