package com.example.jellydroid;

public final class R {
    public static final class style {
        public static int AppBaseTheme=0x7f0b005d;
        public static int AppTheme=0x7f0b005e;
    }
    public static final class string {
        public static int app_name=0x7f070006;
    }
    public static final class drawable {
        public static int ic_launcher=0x7f020098;
    }
}
