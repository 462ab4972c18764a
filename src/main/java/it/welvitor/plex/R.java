package it.welvitor.plex;

public final class R {
    private R() {}
    public static final class string {
        public static int app_name       = 2131296256;
        public static int url_pubblico   = 2131296269;
        public static int url_locale     = 2131296268;
        public static int tv_nome        = 2131296267;
        public static int auto_nome      = 2131296257;
        public static int sc_rich        = 2131296264;
        public static int sc_rich_l      = 2131296265;
        public static int sc_player      = 2131296262;
        public static int sc_player_l    = 2131296263;
        public static int sc_live        = 2131296260;
        public static int sc_live_l      = 2131296261;
        public static int sc_audio       = 2131296258;
        public static int sc_audio_l     = 2131296259;

        private string() {}
    }
    public static final class drawable {
        public static int tv_banner      = 2130968588;

        private drawable() {}
    }
    public static final class color {
        public static int ic_launcher_background = 2130837506;
        public static int sfondo                 = 2130837512;

        private color() {}
    }
    public static final class style {
        public static int AppTheme       = 2131361792;

        private style() {}
    }
    public static final class xml {
        public static int shortcuts           = 2131492866;
        public static int automotive_app_desc = 2131492864;
        public static int network_security    = 2131492865;

        private xml() {}
    }
    public static final class mipmap {
        public static int ic_launcher            = 2131230720;
        public static int ic_launcher_round      = 2131230722;
        public static int ic_launcher_foreground = 2131230721;

        private mipmap() {}
    }
}
