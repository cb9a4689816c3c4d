package com.alrora.bridge;

public final class R {
    private R() {
    }

    public static final class array {
        public static int baud_entries = 2130903040;
        public static int data_entries = 2130903041;
        public static int flow_entries = 2130903042;
        public static int parity_entries = 2130903043;
        public static int stop_entries = 2130903044;

        private array() {
        }
    }

    public static final class color {
        public static int accent = 2131099673;
        public static int amber = 2131099676;
        public static int bg = 2131099683;
        public static int bg_card = 2131099684;
        public static int bg_input = 2131099685;
        public static int divider = 2131099742;
        public static int fg = 2131099745;
        public static int green = 2131099748;
        public static int ic_launcher_background = 2131099751;
        public static int muted = 2131100406;
        public static int pill_accent_bg = 2131100409;
        public static int pill_accent_fg = 2131100410;
        public static int pill_bad_bg = 2131100411;
        public static int pill_bad_fg = 2131100412;
        public static int pill_idle_bg = 2131100413;
        public static int pill_idle_fg = 2131100414;
        public static int pill_ok_bg = 2131100415;
        public static int pill_ok_fg = 2131100416;
        public static int pill_warn_bg = 2131100417;
        public static int pill_warn_fg = 2131100418;
        public static int red = 2131100427;
        public static int white = 2131100442;

        private color() {
        }
    }

    public static final class drawable {
        public static int edit_bg = 2131230855;
        public static int ic_launcher_foreground = 2131230866;
        public static int ic_stat_bridge = 2131230875;
        public static int pill_accent = 2131230949;
        public static int pill_bad = 2131230950;
        public static int pill_idle = 2131230951;
        public static int pill_ok = 2131230952;
        public static int pill_warn = 2131230953;

        private drawable() {
        }
    }

    public static final class id {
        public static int btnCloseSerial = 2131296344;
        public static int btnConnect = 2131296345;
        public static int btnCopyInvite = 2131296346;
        public static int btnDisconnect = 2131296347;
        public static int btnOpenInvite = 2131296348;
        public static int btnOpenSerial = 2131296349;
        public static int btnRegen = 2131296350;
        public static int btnScan = 2131296351;
        public static int btnSendPhoto = 2131296352;
        public static int btnSendText = 2131296353;
        public static int btnSendVideo = 2131296354;
        public static int etLabel = 2131296424;
        public static int etSendText = 2131296425;
        public static int spBaud = 2131296635;
        public static int spBrand = 2131296636;
        public static int spData = 2131296637;
        public static int spDevice = 2131296638;
        public static int spFlow = 2131296639;
        public static int spModel = 2131296640;
        public static int spParity = 2131296641;
        public static int spStop = 2131296642;
        public static int swAuto = 2131296664;
        public static int swConfirm = 2131296665;
        public static int swDemo = 2131296666;
        public static int swTrustCfg = 2131296667;
        public static int tvAdapter = 2131296717;
        public static int tvBrand = 2131296718;
        public static int tvCloud = 2131296719;
        public static int tvCode = 2131296720;
        public static int tvCounters = 2131296721;
        public static int tvIncoming = 2131296722;
        public static int tvLog = 2131296723;
        public static int tvProfNote = 2131296724;
        public static int tvSendStat = 2131296725;
        public static int tvSerial = 2131296726;
        public static int tvVersion = 2131296727;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131492892;
        public static int spinner_field = 2131492971;
        public static int spinner_field_dropdown = 2131492972;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int brand_home = 2131755044;
        public static int btn_close_serial = 2131755045;
        public static int btn_connect = 2131755046;
        public static int btn_copy_invite = 2131755047;
        public static int btn_disconnect = 2131755048;
        public static int btn_open_invite = 2131755049;
        public static int btn_open_serial = 2131755050;
        public static int btn_regen = 2131755051;
        public static int btn_scan = 2131755052;
        public static int btn_send_photo = 2131755053;
        public static int btn_send_text = 2131755054;
        public static int btn_send_video = 2131755055;
        public static int demo_label = 2131755067;
        public static int dialog_join_msg = 2131755068;
        public static int dialog_join_title = 2131755069;
        public static int eng_msg_tag = 2131755070;
        public static int err_bad_url = 2131755071;
        public static int err_chip_unknown = 2131755072;
        public static int err_cloud_error = 2131755073;
        public static int err_fill_code_label = 2131755074;
        public static int err_need_label = 2131755075;
        public static int err_no_otg = 2131755076;
        public static int err_no_port = 2131755077;
        public static int err_open_serial_no_usb_device = 2131755078;
        public static int err_serial_open_failed = 2131755079;
        public static int err_serial_write_failed = 2131755080;
        public static int err_taken_over = 2131755081;
        public static int err_tx_no_serial = 2131755082;
        public static int err_usb_open_failed = 2131755083;
        public static int hint_invite_plain = 2131755090;
        public static int hint_label = 2131755091;
        public static int lbl_baud = 2131755094;
        public static int lbl_brand = 2131755095;
        public static int lbl_code = 2131755096;
        public static int lbl_data = 2131755097;
        public static int lbl_device_label = 2131755098;
        public static int lbl_flow = 2131755099;
        public static int lbl_model = 2131755100;
        public static int lbl_parity = 2131755101;
        public static int lbl_stop = 2131755102;
        public static int log_cloud_notice = 2131755103;
        public static int log_connecting_cloud = 2131755104;
        public static int log_demo_on = 2131755105;
        public static int log_join_approved = 2131755106;
        public static int log_join_cancel = 2131755107;
        public static int log_join_denied = 2131755108;
        public static int log_join_request = 2131755109;
        public static int log_join_timeout = 2131755110;
        public static int log_peer_joined = 2131755111;
        public static int log_peer_left = 2131755112;
        public static int log_registered = 2131755113;
        public static int log_serial_notified_closed = 2131755114;
        public static int log_serial_notified_open = 2131755115;
        public static int log_serial_opened = 2131755116;
        public static int no_device_found = 2131755217;
        public static int notif_action_stop = 2131755218;
        public static int notif_connected = 2131755219;
        public static int notif_connecting = 2131755220;
        public static int notif_join_allow = 2131755221;
        public static int notif_join_body = 2131755222;
        public static int notif_join_deny = 2131755223;
        public static int notif_join_title = 2131755224;
        public static int notif_serial_running = 2131755225;
        public static int notif_task_removed = 2131755226;
        public static int pref_confirm_join = 2131755232;
        public static int pref_trust_remote_cfg = 2131755233;
        public static int prof_any_brand = 2131755234;
        public static int prof_loading = 2131755235;
        public static int prof_offline = 2131755236;
        public static int prof_pick_model = 2131755237;
        public static int prof_reopen = 2131755238;
        public static int remote_cfg_applied = 2131755239;
        public static int remote_cfg_bad = 2131755240;
        public static int remote_cfg_denied = 2131755241;
        public static int remote_cfg_fail = 2131755242;
        public static int remote_cfg_from = 2131755243;
        public static int remote_cfg_saved = 2131755244;
        public static int remote_cfg_stopped = 2131755245;
        public static int remote_cfg_ui_sync = 2131755246;
        public static int remote_port_bad = 2131755247;
        public static int remote_port_close_by = 2131755248;
        public static int remote_port_denied = 2131755249;
        public static int remote_port_need_local = 2131755250;
        public static int remote_port_need_local_nodev = 2131755251;
        public static int remote_port_open_by = 2131755252;
        public static int remote_port_reopen_by = 2131755253;
        public static int section_cloud = 2131755258;
        public static int section_log = 2131755259;
        public static int section_send = 2131755260;
        public static int section_serial = 2131755261;
        public static int send_bad_url = 2131755262;
        public static int send_fail = 2131755263;
        public static int send_img_ok = 2131755264;
        public static int send_need_cloud = 2131755265;
        public static int send_note = 2131755266;
        public static int send_session_gone = 2131755267;
        public static int send_text_hint = 2131755268;
        public static int send_too_large = 2131755269;
        public static int send_txt_log = 2131755270;
        public static int send_txt_ok = 2131755271;
        public static int send_type_nope = 2131755272;
        public static int send_uploading = 2131755273;
        public static int send_vid_ok = 2131755274;
        public static int status_cloud_connecting = 2131755278;
        public static int status_cloud_idle = 2131755279;
        public static int status_cloud_online = 2131755280;
        public static int status_cloud_reconnect = 2131755281;
        public static int status_serial_demo = 2131755282;
        public static int status_serial_idle = 2131755283;
        public static int status_serial_open = 2131755284;
        public static int sw_auto = 2131755285;
        public static int sw_demo = 2131755286;
        public static int title_sub = 2131755287;
        public static int toast_demo_first = 2131755288;
        public static int toast_disconnect_first = 2131755289;
        public static int toast_invite_copied = 2131755290;
        public static int toast_no_browser = 2131755291;
        public static int toast_no_usb = 2131755292;
        public static int toast_trust_cfg_off = 2131755293;
        public static int toast_trust_cfg_on = 2131755294;
        public static int toast_usb_denied = 2131755295;
        public static int update_check_failed = 2131755296;
        public static int update_later = 2131755297;
        public static int update_latest = 2131755298;
        public static int update_now = 2131755299;
        public static int update_size = 2131755300;
        public static int update_title = 2131755301;
        public static int warn_conn_lost = 2131755302;
        public static int warn_conn_lost_reason = 2131755303;
        public static int warn_demo_off = 2131755304;
        public static int warn_disconnected = 2131755305;
        public static int warn_flow_failed = 2131755306;
        public static int warn_flow_unsupported = 2131755307;
        public static int warn_reconnect_in = 2131755308;
        public static int warn_reconnect_off = 2131755309;
        public static int warn_serial_already_open = 2131755310;
        public static int warn_serial_closed = 2131755311;

        private string() {
        }
    }

    public static final class style {
        public static int Pill = 2131820854;
        public static int Theme_ConsoleBridge = 2131821090;

        private style() {
        }
    }
}
