package ir.garravan.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int launcher_blue = 0x7f020000;
    }

    public static final class drawable {
        private drawable() {}

        public static int garravan_art = 0x7f040000;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f080000;
    }
}
