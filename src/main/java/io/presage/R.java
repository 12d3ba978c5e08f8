package io.presage;

public final class R {

    public static final class drawable {
        public static final int btn_presage_mraid_close = 2131230837;
        public static final int ic_presage_notification_icon = 2131230926;
    }

    public static final class layout {
        public static final int presage_notification = 2131493045;
    }

    public static final class raw {
        public static final int mraid = 2131755008;
    }

    public static final class string {
        public static final int presage_app_install_notification_title = 2131820967;
        public static final int presage_app_install_wait = 2131820968;
    }

    public static final class style {
        public static final int Presage_AdScreen = 2131886316;
        public static final int Presage_AdScreen_Translucent = 2131886317;
    }
}
