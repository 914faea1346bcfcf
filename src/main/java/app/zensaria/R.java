package app.zensaria;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_background = 2131165301;
        public static int ic_launcher_foreground = 2131165302;
        public static int ic_stat_zensaria = 2131165303;
        public static int splash = 2131165318;
        private drawable() {}
    }

    public static final class raw {
        // The anchor-drag siren, played looping by AlarmPlugin.
        public static int alarm = 2131558400;
        public static int marinha_intermediate = 2131558401;
        private raw() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_background = 2131492865;
        public static int ic_launcher_foreground = 2131492866;
        public static int ic_launcher_round = 2131492867;
        private mipmap() {}
    }

    public static final class color {
        public static int ic_launcher_background = 2131034179;
        private color() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        private layout() {}
    }

    public static final class string {
        public static int app_name = 2131623964;
        public static int capacitor_background_geolocation_notification_channel_name = 2131623972;
        public static int capacitor_background_geolocation_notification_color = 2131623973;
        public static int capacitor_background_geolocation_notification_icon = 2131623974;
        public static int custom_url_scheme = 2131623993;
        public static int package_name = 2131623995;
        public static int title_activity_main = 2131623998;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131689477;
        public static int AppTheme_NoActionBar = 2131689478;
        public static int AppTheme_NoActionBarLaunch = 2131689479;
        private style() {}
    }

    public static final class xml {
        public static int config = 2131820544;
        public static int file_paths = 2131820545;
        public static int network_security_config = 2131820546;
        private xml() {}
    }
}
