package com.telretor.bubble;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int telretor_bubble_brand_avatar = 2131231099;
        public static int telretor_bubble_small_icon = 2131231100;
    }
}
