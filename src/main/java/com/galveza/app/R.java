package com.galveza.app;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 2131361793;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131296256;
        public static int ic_launcher_round = 2131296257;
    }

    public static final class style {
        private style() {}
        public static int Theme_GalveZa = 2131427338;
    }
}
