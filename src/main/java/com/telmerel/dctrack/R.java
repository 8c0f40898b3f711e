package com.telmerel.dctrack;

public final class R {
    private R() {}

    public static final class drawable {
        public static int dc_logo = 0x7f010000;
        public static int ic_tracker = 0x7f010001;
        public static int widget_background = 0x7f010002;

        private drawable() {}
    }

    public static final class id {
        public static int widget_age = 0x7f020000;
        public static int widget_assist = 0x7f020001;
        public static int widget_assistance = 0x7f020002;
        public static int widget_background = 0x7f020003;
        public static int widget_brand = 0x7f020004;
        public static int widget_callsign = 0x7f020005;
        public static int widget_delivery = 0x7f020006;
        public static int widget_emergency = 0x7f020007;
        public static int widget_fix_age = 0x7f020008;
        public static int widget_header = 0x7f020009;
        public static int widget_off = 0x7f02000a;
        public static int widget_tracking = 0x7f02000b;

        private id() {}
    }

    public static final class layout {
        public static int tracker_widget = 0x7f030000;

        private layout() {}
    }

    public static final class string {
        public static int access_denied = 0x7f040000;
        public static int admin = 0x7f040001;
        public static int admin_login = 0x7f040002;
        public static int agree = 0x7f040003;
        public static int allow_all_time = 0x7f040004;
        public static int app_name = 0x7f040005;
        public static int assistance_alarm = 0x7f040006;
        public static int assistance_confirm_action = 0x7f040007;
        public static int assistance_confirm_button = 0x7f040008;
        public static int assistance_emergency = 0x7f040009;
        public static int assistance_emergency_short = 0x7f04000a;
        public static int assistance_none = 0x7f04000b;
        public static int assistance_not_sent = 0x7f04000c;
        public static int assistance_pair_queued = 0x7f04000d;
        public static int assistance_queue_count = 0x7f04000e;
        public static int assistance_required = 0x7f04000f;
        public static int assistance_selected = 0x7f040010;
        public static int assistance_sent = 0x7f040011;
        public static int assistance_short = 0x7f040012;
        public static int assistance_unable_save = 0x7f040013;
        public static int back_to_tracker = 0x7f040014;
        public static int background_location = 0x7f040015;
        public static int background_message = 0x7f040016;
        public static int battery = 0x7f040017;
        public static int battery_message = 0x7f040018;
        public static int battery_restricted = 0x7f040019;
        public static int battery_unrestricted_message = 0x7f04001a;
        public static int brand_name = 0x7f04001b;
        public static int cancel = 0x7f04001c;
        public static int check_server_url = 0x7f04001d;
        public static int check_token = 0x7f04001e;
        public static int clear = 0x7f04001f;
        public static int clear_before_pairing = 0x7f040020;
        public static int clear_saved = 0x7f040021;
        public static int clear_saved_confirm = 0x7f040022;
        public static int close = 0x7f040023;
        public static int code_required = 0x7f040024;
        public static int connecting = 0x7f040025;
        public static int consent = 0x7f040026;
        public static int continue_action = 0x7f040027;
        public static int direct_control_unavailable = 0x7f040028;
        public static int disabled_by_admin = 0x7f040029;
        public static int download_started = 0x7f04002a;
        public static int enable_tracking = 0x7f04002b;
        public static int finding_gps = 0x7f04002c;
        public static int gps_off = 0x7f04002d;
        public static int health_age_days = 0x7f04002e;
        public static int health_age_hours = 0x7f04002f;
        public static int health_age_minutes = 0x7f040030;
        public static int health_age_seconds = 0x7f040031;
        public static int health_last_contact = 0x7f040032;
        public static int health_last_fix = 0x7f040033;
        public static int health_offline = 0x7f040034;
        public static int health_online = 0x7f040035;
        public static int health_online_gps_off = 0x7f040036;
        public static int health_online_no_gps = 0x7f040037;
        public static int health_online_permission = 0x7f040038;
        public static int health_widget_contact = 0x7f040039;
        public static int health_widget_fix = 0x7f04003a;
        public static int https_url_required = 0x7f04003b;
        public static int invalid_code = 0x7f04003c;
        public static int language = 0x7f04003d;
        public static int language_english = 0x7f04003e;
        public static int language_romanian = 0x7f04003f;
        public static int language_setting = 0x7f040040;
        public static int last_sent = 0x7f040041;
        public static int limited = 0x7f040042;
        public static int location_message = 0x7f040043;
        public static int location_permission_needed = 0x7f040044;
        public static int location_required = 0x7f040045;
        public static int location_services = 0x7f040046;
        public static int not_paired = 0x7f040047;
        public static int notifications = 0x7f040048;
        public static int notifications_message = 0x7f040049;
        public static int off = 0x7f04004a;
        public static int offline_saved = 0x7f04004b;
        public static int open_app_settings = 0x7f04004c;
        public static int open_settings = 0x7f04004d;
        public static int pair = 0x7f04004e;
        public static int pair_again = 0x7f04004f;
        public static int pair_device = 0x7f040050;
        public static int paired = 0x7f040051;
        public static int pairing_code = 0x7f040052;
        public static int permissions = 0x7f040053;
        public static int permissions_off = 0x7f040054;
        public static int phone_restart_notice = 0x7f040055;
        public static int precise_location = 0x7f040056;
        public static int precise_message = 0x7f040057;
        public static int precise_required = 0x7f040058;
        public static int precise_settings_message = 0x7f040059;
        public static int ready = 0x7f04005a;
        public static int restart_tracking = 0x7f04005b;
        public static int restarting_tracking = 0x7f04005c;
        public static int restricted = 0x7f04005d;
        public static int retry = 0x7f04005e;
        public static int saved_points = 0x7f04005f;
        public static int saved_points_expired = 0x7f040060;
        public static int server_unavailable = 0x7f040061;
        public static int server_url = 0x7f040062;
        public static int set_up = 0x7f040063;
        public static int settings = 0x7f040064;
        public static int settings_unavailable = 0x7f040065;
        public static int settings_version = 0x7f040066;
        public static int skip = 0x7f040067;
        public static int speed_unit = 0x7f040068;
        public static int start_tracking = 0x7f040069;
        public static int stop = 0x7f04006a;
        public static int stop_first = 0x7f04006b;
        public static int stop_tracking = 0x7f04006c;
        public static int stopped_by_android = 0x7f04006d;
        public static int storage_full = 0x7f04006e;
        public static int theme = 0x7f04006f;
        public static int theme_dark = 0x7f040070;
        public static int theme_light = 0x7f040071;
        public static int theme_setting = 0x7f040072;
        public static int theme_system = 0x7f040073;
        public static int theme_tac = 0x7f040074;
        public static int tracking_channel = 0x7f040075;
        public static int tracking_consent_needed = 0x7f040076;
        public static int unable_connect = 0x7f040077;
        public static int unable_save_pairing = 0x7f040078;
        public static int unable_start = 0x7f040079;
        public static int wait_retry = 0x7f04007a;
        public static int widget_add = 0x7f04007b;
        public static int widget_add_unavailable = 0x7f04007c;
        public static int widget_assist = 0x7f04007d;
        public static int widget_assistance_action = 0x7f04007e;
        public static int widget_assistance_active = 0x7f04007f;
        public static int widget_assistance_off = 0x7f040080;
        public static int widget_assistance_unavailable = 0x7f040081;
        public static int widget_cancel_action = 0x7f040082;
        public static int widget_checked_ago = 0x7f040083;
        public static int widget_description = 0x7f040084;
        public static int widget_emergency = 0x7f040085;
        public static int widget_emergency_action = 0x7f040086;
        public static int widget_emergency_active = 0x7f040087;
        public static int widget_live_at = 0x7f040088;
        public static int widget_off = 0x7f040089;
        public static int widget_open_tracker = 0x7f04008a;
        public static int widget_sent_at = 0x7f04008b;
        public static int widget_tracking_off = 0x7f04008c;
        public static int widget_waiting_to_send = 0x7f04008d;
        public static int working = 0x7f04008e;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f050000;
        public static int AppThemeLight = 0x7f050001;
        public static int AssistanceConfirmTheme = 0x7f050002;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f060000;
        public static int locales_config = 0x7f060001;
        public static int tracker_widget_info = 0x7f060002;

        private xml() {}
    }
}
