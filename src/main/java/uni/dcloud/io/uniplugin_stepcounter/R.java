package uni.dcloud.io.uniplugin_stepcounter;

public final class R {
    private R() {}
    public static final class string {
        public static final int app_name = 0x7f0d0022;
        public static final int title_notification_bar = 0x7f0d0077;
        private string() {}
    }
}
