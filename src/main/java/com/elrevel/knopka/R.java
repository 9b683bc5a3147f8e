package com.elrevel.knopka;

public final class R {

    private R() {}

    public static final class color {
        public static int bg = 0x7f020002;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f040006;
        public static int ic_launcher_foreground = 0x7f040007;
        public static int ic_launcher_monochrome = 0x7f040008;
        public static int ic_stat_knopka = 0x7f040009;
        public static int tv_banner = 0x7f040017;

        private drawable() {}
    }

    public static final class font {
        public static int italiana = 0x7f050000;
        public static int italianno = 0x7f050001;
        public static int knopka_title = 0x7f050002;
        public static int manrope_extrabold = 0x7f050003;
        public static int manrope_variable = 0x7f050004;

        private font() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_round = 0x7f090001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0a0001;
        public static int vpn_notification_channel = 0x7f0a0057;
        public static int vpn_notification_connecting = 0x7f0a0058;
        public static int vpn_notification_text = 0x7f0a0059;
        public static int vpn_notification_title = 0x7f0a005a;
        public static int vpn_notification_waiting_network = 0x7f0a005b;

        private string() {}
    }

    public static final class style {
        public static int Theme_Knopka = 0x7f0b000a;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f0d0000;
        public static int data_extraction_rules = 0x7f0d0001;
        public static int file_paths = 0x7f0d0002;

        private xml() {}
    }
}
