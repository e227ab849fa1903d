package in.mitazo.ucr10.sample;

public final class R {
    private R() {}

    public static final class color {
        public static int bg = 2130771968;
        public static int ic_launcher_background = 2130771969;
        public static int ink = 2130771970;
        public static int muted = 2130771971;
        public static int primary = 2130771972;
        public static int teal = 2130771973;

        private color() {}
    }

    public static final class drawable {
        public static int logo_brand = 2130837504;

        private drawable() {}
    }

    public static final class id {
        public static int btn_connect = 2130903040;
        public static int btn_inventory = 2130903041;
        public static int btn_nearest = 2130903042;
        public static int footer = 2130903043;
        public static int list = 2130903044;
        public static int power = 2130903045;
        public static int power_value = 2130903046;
        public static int status = 2130903047;
        public static int summary = 2130903048;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2130968576;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131034112;
        public static int ic_launcher_foreground = 2131034113;
        public static int ic_launcher_round = 2131034114;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131099648;

        private string() {}
    }

    public static final class xml {
        public static int ucr10_device_filter = 2131165184;

        private xml() {}
    }
}
