package dev.welsalia.sender;

public final class R {

    public static final class color {
        public static final int action_text = 0x7f010000;
        public static final int primary_text = 0x7f010001;
        public static final int stage_ink = 0x7f010002;
        public static final int stage_line = 0x7f010003;
        public static final int stage_red = 0x7f010004;
        public static final int stage_red_pressed = 0x7f010005;
        public static final int stage_silver = 0x7f010006;
        public static final int stage_text = 0x7f010007;
        public static final int surface = 0x7f010008;
        public static final int workspace = 0x7f010009;
    }

    public static final class dimen {
        public static final int page_margin = 0x7f020000;
    }

    public static final class drawable {
        public static final int action_primary = 0x7f030000;
        public static final int action_secondary = 0x7f030001;
        public static final int ic_sender = 0x7f030002;
        public static final int ic_stage_foreground = 0x7f030003;
        public static final int ic_stage_notification = 0x7f030004;
    }

    public static final class id {
        public static final int camera_frame = 0x7f040000;
        public static final int cancel = 0x7f040001;
        public static final int full = 0x7f040002;
        public static final int join_panel = 0x7f040003;
        public static final int leave = 0x7f040004;
        public static final int licenses = 0x7f040005;
        public static final int live_hint = 0x7f040006;
        public static final int manual = 0x7f040007;
        public static final int paste = 0x7f040008;
        public static final int picker = 0x7f040009;
        public static final int preview = 0x7f04000a;
        public static final int room = 0x7f04000b;
        public static final int scan = 0x7f04000c;
        public static final int scanner_hint = 0x7f04000d;
        public static final int scope = 0x7f04000e;
        public static final int scope_hint = 0x7f04000f;
        public static final int scope_panel = 0x7f040010;
        public static final int screen = 0x7f040011;
        public static final int share = 0x7f040012;
        public static final int share_panel = 0x7f040013;
        public static final int status = 0x7f040014;
        public static final int stop = 0x7f040015;
        public static final int title = 0x7f040016;
    }

    public static final class layout {
        public static final int activity_join = 0x7f050000;
        public static final int activity_scanner = 0x7f050001;
    }

    public static final class mipmap {
        public static final int ic_stage = 0x7f060000;
    }

    public static final class style {
        public static final int Action = 0x7f070000;
        public static final int Action_Primary = 0x7f070001;
        public static final int BodyText = 0x7f070002;
        public static final int ScopeChoice = 0x7f070003;
        public static final int SectionTitle = 0x7f070004;
        public static final int SenderDialog = 0x7f070005;
        public static final int SenderTheme = 0x7f070006;
    }
}
