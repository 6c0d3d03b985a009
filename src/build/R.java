package com.evberix.dashdog;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f02000f;
    }

    public static final class drawable {
        private drawable() {}
        public static int dashdog_brand_icon = 0x7f040013;
        public static int ic_launcher_foreground = 0x7f04001c;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class string {
        private string() {}
        public static int action_connect = 0x7f0a0000;
        public static int action_demo_off = 0x7f0a0001;
        public static int action_demo_on = 0x7f0a0002;
        public static int action_demo_switch = 0x7f0a0003;
        public static int action_edit = 0x7f0a0004;
        public static int action_night_auto = 0x7f0a0005;
        public static int action_night_off = 0x7f0a0006;
        public static int action_night_on = 0x7f0a0007;
        public static int action_settings = 0x7f0a0008;
        public static int advanced_options_toggle = 0x7f0a0009;
        public static int app_name = 0x7f0a000b;
        public static int bonded_bt_header = 0x7f0a000d;
        public static int bt_permission_needed = 0x7f0a000e;
        public static int btn_abs_up = 0x7f0a000f;
        public static int btn_apply_link = 0x7f0a0010;
        public static int btn_axle_lift = 0x7f0a0011;
        public static int btn_cam_chase = 0x7f0a0012;
        public static int btn_cam_cockpit = 0x7f0a0013;
        public static int btn_close_pc_bridge = 0x7f0a0014;
        public static int btn_close_pc_bridge_full = 0x7f0a0015;
        public static int btn_confirm_close = 0x7f0a0016;
        public static int btn_connect_host = 0x7f0a0017;
        public static int btn_connect_usb = 0x7f0a0018;
        public static int btn_cruise_set = 0x7f0a0019;
        public static int btn_delete_preset = 0x7f0a001a;
        public static int btn_disconnect = 0x7f0a001b;
        public static int btn_drs = 0x7f0a001c;
        public static int btn_emulator_preset = 0x7f0a001d;
        public static int btn_export_json = 0x7f0a001e;
        public static int btn_grant_bt = 0x7f0a001f;
        public static int btn_hazards = 0x7f0a0020;
        public static int btn_high_beam = 0x7f0a0021;
        public static int btn_ignition = 0x7f0a0022;
        public static int btn_import_json = 0x7f0a0023;
        public static int btn_left_ind = 0x7f0a0024;
        public static int btn_lights = 0x7f0a0025;
        public static int btn_open_cockpit = 0x7f0a0026;
        public static int btn_park_brake = 0x7f0a0027;
        public static int btn_pause_game = 0x7f0a0028;
        public static int btn_pit_limit = 0x7f0a0029;
        public static int btn_rescan_lan = 0x7f0a002a;
        public static int btn_restore_purchases = 0x7f0a002b;
        public static int btn_retarder_dn = 0x7f0a002c;
        public static int btn_retarder_up = 0x7f0a002d;
        public static int btn_right_ind = 0x7f0a002e;
        public static int btn_scan_qr = 0x7f0a002f;
        public static int btn_tc_dn = 0x7f0a0030;
        public static int btn_tc_up = 0x7f0a0031;
        public static int btn_third_party_licenses = 0x7f0a0032;
        public static int btn_unlock_pro = 0x7f0a0033;
        public static int btn_use_demo_gt3 = 0x7f0a0034;
        public static int btn_use_demo_truck = 0x7f0a0035;
        public static int btn_wipers = 0x7f0a0036;
        public static int btn_world_map = 0x7f0a0037;
        public static int cockpit_preset_pushed = 0x7f0a0041;
        public static int confirm_close_pc_body = 0x7f0a0054;
        public static int confirm_close_pc_title = 0x7f0a0055;
        public static int connect_subtitle = 0x7f0a0056;
        public static int connect_title = 0x7f0a0057;
        public static int custom_layouts_empty = 0x7f0a0058;
        public static int demo_mode_header = 0x7f0a005b;
        public static int disclaimer_non_affiliation = 0x7f0a005c;
        public static int editor_accent_color = 0x7f0a005e;
        public static int editor_add_button = 0x7f0a005f;
        public static int editor_add_page = 0x7f0a0060;
        public static int editor_add_widget = 0x7f0a0061;
        public static int editor_buttons_section = 0x7f0a0062;
        public static int editor_cancel = 0x7f0a0063;
        public static int editor_channel = 0x7f0a0064;
        public static int editor_columns = 0x7f0a0065;
        public static int editor_custom_channel_hint = 0x7f0a0066;
        public static int editor_decimals = 0x7f0a0067;
        public static int editor_delete = 0x7f0a0068;
        public static int editor_delete_page = 0x7f0a0069;
        public static int editor_duplicate = 0x7f0a006a;
        public static int editor_export = 0x7f0a006b;
        public static int editor_free_slot_limit = 0x7f0a006c;
        public static int editor_free_slots_badge = 0x7f0a006d;
        public static int editor_import = 0x7f0a006e;
        public static int editor_led_count = 0x7f0a006f;
        public static int editor_max = 0x7f0a0070;
        public static int editor_min = 0x7f0a0071;
        public static int editor_page_title = 0x7f0a0072;
        public static int editor_picker_title = 0x7f0a0073;
        public static int editor_position = 0x7f0a0074;
        public static int editor_preset_name = 0x7f0a0075;
        public static int editor_pro_slots_badge = 0x7f0a0076;
        public static int editor_redline = 0x7f0a0077;
        public static int editor_redo = 0x7f0a0078;
        public static int editor_rows = 0x7f0a0079;
        public static int editor_save = 0x7f0a007a;
        public static int editor_saved_ok = 0x7f0a007b;
        public static int editor_shift_start = 0x7f0a007c;
        public static int editor_size = 0x7f0a007d;
        public static int editor_tap_hint = 0x7f0a007e;
        public static int editor_title = 0x7f0a007f;
        public static int editor_undo = 0x7f0a0080;
        public static int editor_unit = 0x7f0a0081;
        public static int editor_widget_title = 0x7f0a0082;
        public static int editor_widgets_grid_summary = 0x7f0a0083;
        public static int label_air_press = 0x7f0a0086;
        public static int label_battery = 0x7f0a0087;
        public static int label_best_lap = 0x7f0a0088;
        public static int label_boost = 0x7f0a0089;
        public static int label_brake = 0x7f0a008a;
        public static int label_cargo = 0x7f0a008b;
        public static int label_coolant = 0x7f0a008c;
        public static int label_cruise = 0x7f0a008d;
        public static int label_current_lap = 0x7f0a008e;
        public static int label_delta = 0x7f0a008f;
        public static int label_dist = 0x7f0a0090;
        public static int label_eta = 0x7f0a0091;
        public static int label_fuel = 0x7f0a0092;
        public static int label_gear = 0x7f0a0093;
        public static int label_host_ip = 0x7f0a0094;
        public static int label_lap = 0x7f0a0095;
        public static int label_limit = 0x7f0a0096;
        public static int label_no_route = 0x7f0a0097;
        public static int label_oil = 0x7f0a0098;
        public static int label_oil_press = 0x7f0a0099;
        public static int label_pos = 0x7f0a009a;
        public static int label_range = 0x7f0a009b;
        public static int label_retarder = 0x7f0a009c;
        public static int label_rpm = 0x7f0a009d;
        public static int label_speed = 0x7f0a009e;
        public static int label_tcp_port = 0x7f0a009f;
        public static int label_throttle = 0x7f0a00a0;
        public static int label_track = 0x7f0a00a1;
        public static int label_udp_port = 0x7f0a00a2;
        public static int label_voltage = 0x7f0a00a3;
        public static int label_waiting_track = 0x7f0a00a4;
        public static int label_water = 0x7f0a00a5;
        public static int label_wear = 0x7f0a00a6;
        public static int lang_en = 0x7f0a00a7;
        public static int lang_system = 0x7f0a00a8;
        public static int lang_tr = 0x7f0a00a9;
        public static int licenses_title = 0x7f0a00aa;
        public static int msg_export_failed = 0x7f0a00e5;
        public static int msg_export_success = 0x7f0a00e6;
        public static int msg_import_failed = 0x7f0a00e7;
        public static int msg_import_success = 0x7f0a00e8;
        public static int nearby_pcs_header = 0x7f0a00ea;
        public static int no_bonded_bt = 0x7f0a00eb;
        public static int page_button_box = 0x7f0a00ed;
        public static int page_cluster = 0x7f0a00ee;
        public static int page_gps_map = 0x7f0a00ef;
        public static int pref_auto_switch_preset = 0x7f0a00f0;
        public static int pref_language = 0x7f0a00f1;
        public static int pref_oled_drift = 0x7f0a00f2;
        public static int pref_reduced_motion = 0x7f0a00f3;
        public static int preset_american_truck_sim = 0x7f0a00f4;
        public static int preset_euro_heavy_truck = 0x7f0a00f5;
        public static int preset_f1_dash = 0x7f0a00f6;
        public static int preset_forza_dash = 0x7f0a00f7;
        public static int preset_gt_race_dash = 0x7f0a00f8;
        public static int preset_minimal_oled_cluster = 0x7f0a00f9;
        public static int preset_my_summer_car = 0x7f0a00fa;
        public static int pro_description = 0x7f0a00fb;
        public static int pro_status_active = 0x7f0a00fc;
        public static int pro_status_free = 0x7f0a00fd;
        public static int pro_status_grace = 0x7f0a00fe;
        public static int qr_invalid_payload = 0x7f0a00ff;
        public static int qr_paste_placeholder = 0x7f0a0100;
        public static int qr_quick_hint = 0x7f0a0101;
        public static int qr_quick_title = 0x7f0a0102;
        public static int qr_scan_unavailable = 0x7f0a0103;
        public static int rtt_ms_format = 0x7f0a0106;
        public static int searching_pcs_hint = 0x7f0a0107;
        public static int section_about = 0x7f0a0108;
        public static int section_custom_layouts = 0x7f0a0109;
        public static int section_entitlement = 0x7f0a010a;
        public static int section_preferences = 0x7f0a010b;
        public static int session_stats_format = 0x7f0a010d;
        public static int setting_imperial_units = 0x7f0a010e;
        public static int setting_imperial_units_desc = 0x7f0a010f;
        public static int settings_title = 0x7f0a0110;
        public static int source_bt = 0x7f0a0112;
        public static int source_demo_gt3 = 0x7f0a0113;
        public static int source_demo_truck = 0x7f0a0114;
        public static int source_lan_udp = 0x7f0a0115;
        public static int source_lan_ws = 0x7f0a0116;
        public static int source_usb_adb = 0x7f0a0117;
        public static int status_connecting = 0x7f0a011c;
        public static int status_disconnected = 0x7f0a011d;
        public static int status_reconnecting = 0x7f0a011e;
        public static int switch_state_off = 0x7f0a0120;
        public static int switch_state_on = 0x7f0a0121;
        public static int tap_to_connect = 0x7f0a0123;
        public static int transport_bt = 0x7f0a0127;
        public static int transport_usb = 0x7f0a0128;
        public static int transport_wifi = 0x7f0a0129;
        public static int usb_adb_instructions = 0x7f0a012a;
        public static int usb_tether_tip = 0x7f0a012b;
        public static int widget_type_analog_gauge = 0x7f0a012c;
        public static int widget_type_bar_meter = 0x7f0a012d;
        public static int widget_type_button_box = 0x7f0a012e;
        public static int widget_type_gear_shift_bar = 0x7f0a012f;
        public static int widget_type_numeric_readout = 0x7f0a0130;
        public static int widget_type_track_map = 0x7f0a0131;
        public static int widget_type_truck_job_nav = 0x7f0a0132;
    }

    public static final class style {
        private style() {}
        public static int Theme_DashDog = 0x7f0b000a;
    }

    public static final class xml {
        private xml() {}
        public static int locales_config = 0x7f0d0001;
        public static int network_security_config = 0x7f0d0002;
    }

}
