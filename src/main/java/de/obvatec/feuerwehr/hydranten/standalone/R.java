package de.obvatec.feuerwehr.hydranten.standalone;

/**
 * Integer constants that reference resources defined in the app's res/ directory.
 */
public final class R {

    private R() {
        // Utility class
    }

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 0x7f02000f;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 0x7f04001b;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_foreground = 0x7f080001;
        public static int ic_launcher_monochrome = 0x7f080002;
        public static int ic_launcher_round = 0x7f080003;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f090001;
    }

    public static final class style {
        private style() {}

        public static int Theme_HydrantenKompass = 0x7f0a000a;
    }
}
