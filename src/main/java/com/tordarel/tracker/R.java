package com.tordarel.tracker;

public final class R {
    private R() {
    }

    public static final class id {
        public static int btn_battery_opt = 2131230820;
        public static int btn_toggle_tracking = 2131230821;
        public static int et_device_id = 2131230903;
        public static int et_server_url = 2131230904;
        public static int tv_last_coords = 2131231200;
        public static int tv_speed_heading = 2131231201;
        public static int tv_tracker_status = 2131231202;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_tracker = 2131427356;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }
}
