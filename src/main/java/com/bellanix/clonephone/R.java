package com.bellanix.clonephone;

/** Resource identifiers. */
public final class R {
    private R() {}

    public static final class drawable {
        public static int action_clone          = 0x7f010000;
        public static int action_create_qr      = 0x7f010001;
        public static int action_receive        = 0x7f010002;
        public static int action_scan_qr        = 0x7f010003;
        public static int action_send           = 0x7f010004;
        public static int action_usb            = 0x7f010005;
        public static int app_icon              = 0x7f010006;
        public static int clone_category_apps      = 0x7f010007;
        public static int clone_category_audio     = 0x7f010008;
        public static int clone_category_calls     = 0x7f010009;
        public static int clone_category_contacts  = 0x7f01000a;
        public static int clone_category_documents = 0x7f01000b;
        public static int clone_category_files     = 0x7f01000c;
        public static int clone_category_photos    = 0x7f01000d;
        public static int clone_category_sms       = 0x7f01000e;
        public static int clone_category_videos    = 0x7f01000f;

        private drawable() {}
    }

    public static final class xml {
        public static int usb_accessory = 0x7f030000;
        public static int usb_device    = 0x7f030001;

        private xml() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f020000;

        private style() {}
    }
}
