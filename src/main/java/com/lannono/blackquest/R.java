package com.lannono.blackquest;

public final class R {

    public static final class mipmap {
        public static int ic_launcher = 2130837504;
        private mipmap() {}
    }

    public static final class drawable {
        public static int ic_launcher_art = 2130771968;
        private drawable() {}
    }

    public static final class string {
        public static int app_name = 2130903040;
        private string() {}
    }

    private R() {}
}
