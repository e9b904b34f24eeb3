package app.dorranor;

public final class R {
    private R() {}
    public static final class bool {
        private bool() {}
        public static int play_build=2130968576;
    }
    public static final class color {
        private color() {}
        public static int ic_bg=2131034127;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_google=2131165211;
        public static int ic_launcher_foreground=2131165212;
        public static int ic_tile=2131165216;
        public static int toon=2131165230;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher=2131427328;
    }
    public static final class string {
        private string() {}
        public static int app_name=2131492867;
        public static int keyboard_label=2131492893;
        public static int reader_desc=2131492894;
        public static int reader_label=2131492895;
        public static int reader_summary=2131492896;
        public static int service_desc=2131492897;
    }
    public static final class style {
        private style() {}
        public static int Peek=2131558400;
    }
    public static final class xml {
        private xml() {}
        public static int accessibility_config=2131689472;
        public static int assist_service=2131689473;
        public static int method=2131689474;
        public static int reader_config=2131689475;
        public static int recognition_service=2131689476;
    }
}
