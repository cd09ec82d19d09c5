package com.torlevio.u.discovery;

public final class R {
    public static final class string {
        public static final int app_name=0x7F0C001F;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7F0D0005;

        public static final int AppTheme=0x7F0D0006;

    }
}
