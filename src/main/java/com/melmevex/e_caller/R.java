package com.melmevex.e_caller;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 0x7f040021;
        public static int purple_200 = 0x7f04004c;
        public static int purple_500 = 0x7f04004d;
        public static int purple_700 = 0x7f04004e;
        public static int teal_200 = 0x7f04005b;
        public static int teal_700 = 0x7f04005c;
        public static int white = 0x7f040061;

        private color() {}
    }

    public static final class drawable {
        public static int accept_btn_background = 0x7f060056;
        public static int main_background = 0x7f060065;
        public static int reject_btn_background = 0x7f060073;

        private drawable() {}
    }

    public static final class id {
        public static int accceptButton = 0x7f07000a;
        public static int battery_permission = 0x7f070055;
        public static int button_continue = 0x7f070060;
        public static int call_phone_permission = 0x7f070063;
        public static int login = 0x7f0700c1;
        public static int logout = 0x7f0700c2;
        public static int notification_permission = 0x7f0700d3;
        public static int number = 0x7f0700d4;
        public static int overlay_permission = 0x7f0700d8;
        public static int phoneAccountSpinner = 0x7f0700e1;
        public static int read_call_log_permission = 0x7f0700e9;
        public static int read_phone_numbers_permission = 0x7f0700ea;
        public static int read_phone_state_permission = 0x7f0700eb;
        public static int rejectButton = 0x7f0700ed;
        public static int textView = 0x7f070132;
        public static int wsStatus = 0x7f07014e;

        private id() {}
    }

    public static final class layout {
        public static int activity_full_screen = 0x7f0a001c;
        public static int activity_main = 0x7f0a001d;
        public static int activity_permission = 0x7f0a001e;

        private layout() {}
    }

    public static final class mipmap {
        public static int accept_btn = 0x7f0b0000;
        public static int accept_btn_foreground = 0x7f0b0001;
        public static int accept_btn_round = 0x7f0b0002;
        public static int ic_launcher = 0x7f0b0003;
        public static int ic_launcher_background = 0x7f0b0004;
        public static int ic_launcher_foreground = 0x7f0b0005;
        public static int ic_launcher_monochrome = 0x7f0b0006;
        public static int ic_launcher_round = 0x7f0b0007;
        public static int ic_launcher_round_background = 0x7f0b0008;
        public static int ic_launcher_round_foreground = 0x7f0b0009;
        public static int ic_launcher_round_monochrome = 0x7f0b000a;
        public static int reject_btn = 0x7f0b000b;
        public static int reject_btn_foreground = 0x7f0b000c;
        public static int reject_btn_round = 0x7f0b000d;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0d001c;
        public static int app_server = 0x7f0d001d;
        public static int battery_permission = 0x7f0d001f;
        public static int button_continue = 0x7f0d0024;
        public static int call_confirmation = 0x7f0d0025;
        public static int call_phone_permission = 0x7f0d002d;
        public static int downloading_update = 0x7f0d0054;
        public static int downloading_update_description = 0x7f0d0055;
        public static int login_button = 0x7f0d0063;
        public static int logout_button = 0x7f0d0064;
        public static int notification_permission = 0x7f0d0068;
        public static int overlay_permission = 0x7f0d006b;
        public static int permission = 0x7f0d006c;
        public static int permission_explanation_call_phone = 0x7f0d006d;
        public static int permission_explanation_foreground_service = 0x7f0d006e;
        public static int permission_explanation_read_call_log = 0x7f0d006f;
        public static int read_call_log_permission = 0x7f0d0072;
        public static int read_phone_numbers_permission = 0x7f0d0073;
        public static int read_phone_state_permission = 0x7f0d0074;
        public static int scan_barcode = 0x7f0d0075;
        public static int scanning_canceled = 0x7f0d0076;
        public static int scanning_complete = 0x7f0d0077;
        public static int server_closed = 0x7f0d007b;
        public static int server_connected = 0x7f0d007c;
        public static int server_error = 0x7f0d007d;
        public static int server_error_unauthorized = 0x7f0d007e;
        public static int server_error_websocket_timeout = 0x7f0d007f;
        public static int server_started = 0x7f0d0080;
        public static int service_is_running = 0x7f0d0081;
        public static int set_up_button = 0x7f0d0082;
        public static int update_available = 0x7f0d0097;
        public static int update_available_description = 0x7f0d0098;
        public static int websocet_service_notification_channel_name = 0x7f0d0099;
        public static int ws_status_label = 0x7f0d009a;

        private string() {}
    }

    public static final class style {
        public static int Theme_ECaller = 0x7f0e010d;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f100000;
        public static int data_extraction_rules = 0x7f100001;

        private xml() {}
    }
}
