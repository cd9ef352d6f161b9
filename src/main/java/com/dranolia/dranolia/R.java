package com.dranolia.dranolia;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class integer {
        public static final int google_play_services_version=0x7f050000;
    }
    public static final class string {
        public static final int app_name=0x7f030000;
        public static final int banner_ad_unit_id=0x7f030001;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f040000;
        public static final int AppTheme=0x7f040001;
        public static final int Theme_NoBackground=0x7f040002;
    }
}
