package io.github.evvemex;

/**
 * Uygulama kaynak kimlikleri.
 */
public final class R {
    private R() {}

    public static final class color {
        public static int background = 2130837506;
        public static int ic_background_color = 2130837509;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher = 2130968584;
        public static int ic_launcher_foreground = 2130968585;
        private drawable() {}
    }

    public static final class string {
        public static int app_name = 2131230721;
        private string() {}
    }

    public static final class style {
        public static int GdxTheme = 2131296256;
        private style() {}
    }
}
