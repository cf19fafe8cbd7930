package com.norveren.rmrh;

public final class R {
    private R() {}

    public static final class style {
        public static int DCloudActivityTheme = 0x7f1000a4;
        public static int DCloudActivityWithSPlashTheme = 0x7f1000a5;
        public static int DCloudSplashTheme = 0x7f1000a6;
        public static int DCloudTranslucentTheme = 0x7f1000a9;

        private style() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;
        public static int dcloud_permission_read_phone_state_message = 2131689745;
        public static int dcloud_permission_write_external_storage_message = 2131689746;

        private string() {}
    }

    public static final class drawable {
        public static int custom_rich_dialog_button_bg_selecter = 0x7f070066;
        public static int dcloud_custom_rich_dialog_button_text_selecter = 0x7f0700a8;
        public static int dcloud_dialog_shape = 0x7f0700ab;
        public static int icon = 0x7f0700e4;
        public static int splash = 0x7f07010a;
        public static int splash_for_android11 = 0x7f07010b;

        private drawable() {}
    }

    public static final class layout {
        public static int dcloud_custom_privacy_dialog_layout = 0x7f0b0030;
        public static int dcloud_custom_privacy_second_dialog_layout = 0x7f0b0031;

        private layout() {}
    }

    /**
     * 控件id
     */
    public static final class id {
        public static int btn_custom_privacy_cancel = 0x7f080064;
        public static int btn_custom_privacy_sure = 0x7f080065;
        public static int btn_custom_privacy_visitor = 0x7f080066;
        public static int ll_buttons_with_visitor = 0x7f0800fc;
        public static int ll_content_layout = 0x7f0800fd;
        public static int tv_custom_privacy_title = 0x7f08018e;
        public static int tv_privacy_content = 0x7f080195;

        private id() {}
    }
}
