package com.zenrovik.coupon;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int coupon_close_white = 0x7f0700ad;

        private drawable() {
        }
    }
}
