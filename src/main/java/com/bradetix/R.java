package com.bradetix;

public final class R {
    public static final class drawable {
        public static final int ic_original_account = 2130837504;
        public static final int ic_original_invite = 2130837505;
        public static final int ic_original_logout = 2130837506;
        public static final int ic_original_order = 2130837507;
        public static final int ic_original_ticket = 2130837508;
        public static final int ic_original_traffic = 2130837509;
        public static final int ic_web_back = 2130837510;
        public static final int ic_web_refresh = 2130837511;
    }

    public static final class mipmap {
        public static final int ic_launcher = 2130903040;
    }

    public static final class string {
        public static final int app_name = 2130968576;
    }

    public static final class style {
        public static final int AppTheme = 2131034112;
        public static final int BottomDialogTheme = 2131034114;
        public static final int BottomDialogThemeBase = 2131034113;
    }

    public static final class attr {
    }
}
