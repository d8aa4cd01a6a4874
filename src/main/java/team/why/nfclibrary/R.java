package team.why.nfclibrary;

public final class R {

    private R() {
    }

    public static final class string {

        public static final int app_name = 2131755037;

        private string() {
        }
    }

    public static final class xml {
        public static final int nfc = 2131951617;

        private xml() {
        }
    }
}
