package io.motive.core;

public final class R {
    public static final class string {
        public static final int app_name = 0x7f050026;
    }
    public static final class drawable {
        public static final int default_notification_icon = 0x7f020055;
        public static final int ic_alert = 0x7f020056;
        public static final int ic_call = 0x7f020057;
        public static final int ic_key = 0x7f020058;
        public static final int ic_location = 0x7f020059;
        public static final int ic_message = 0x7f02005a;
        public static final int ic_speaker = 0x7f02005b;
    }
}
