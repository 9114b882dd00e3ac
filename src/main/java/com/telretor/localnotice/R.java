package com.telretor.localnotice;

public final class R {
    private R() {}

    public static final class raw {
        private raw() {}

        public static int telretor_reply_bubble = 2131886111;
        public static int telretor_reply_cat = 2131886112;
        public static int telretor_reply_chime = 2131886113;
        public static int telretor_reply_drop = 2131886114;
        public static int telretor_reply_sparkle = 2131886115;
        public static int telretor_reply_wood = 2131886116;
    }
}
