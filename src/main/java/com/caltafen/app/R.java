package com.caltafen.app;

public final class R {
    private R() {
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {
        }
    }

    public static final class drawable {
        public static int logo = 0x7f040006;
        public static int watermark = 0x7f040014;

        private drawable() {
        }
    }

    public static final class style {
        public static int Theme_Caltafen = 0x7f0a0005;

        private style() {
        }
    }
}
