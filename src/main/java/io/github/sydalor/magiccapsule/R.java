package io.github.sydalor.magiccapsule;

/**
 * 资源常量类。
 */
public final class R {
    private R() {
    }

    public static final class string {
        public static int app_desc = 0x7f050000;
        public static int app_name = 0x7f050001;
        public static int howto_body = 0x7f050002;
        public static int restart_cancel = 0x7f050003;
        public static int restart_confirm_message = 0x7f050004;
        public static int restart_confirm_ok = 0x7f050005;
        public static int restart_confirm_title = 0x7f050006;
        public static int restart_failed = 0x7f050007;
        public static int restart_no_root = 0x7f050008;
        public static int restart_running = 0x7f050009;
        public static int restart_success = 0x7f05000a;
        public static int restart_systemui = 0x7f05000b;
        public static int restart_systemui_hint = 0x7f05000c;
        public static int section_howto = 0x7f05000d;
        public static int section_maintenance = 0x7f05000e;
        public static int section_switch = 0x7f05000f;
        public static int switch_keep_expanded = 0x7f050010;
        public static int switch_keep_expanded_hint = 0x7f050011;
        public static int tip_saved = 0x7f050012;
        public static int tip_scope = 0x7f050013;

        private string() {
        }
    }

    public static final class id {
        public static int btn_restart_systemui = 0x7f020000;
        public static int howto_body = 0x7f020001;
        public static int restart_hint = 0x7f020002;
        public static int root_scroll = 0x7f020003;
        public static int section_howto = 0x7f020004;
        public static int section_maintenance = 0x7f020005;
        public static int section_switch = 0x7f020006;
        public static int status = 0x7f020007;
        public static int subtitle = 0x7f020008;
        public static int switch_hint = 0x7f020009;
        public static int switch_keep_expanded = 0x7f02000a;
        public static int title = 0x7f02000b;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f030000;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f040000;
        public static int ic_launcher_foreground = 0x7f040001;
        public static int ic_launcher_round = 0x7f040002;

        private mipmap() {
        }
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f010000;

        private color() {
        }
    }
}
