package com.telretor.focuslock;

public final class R {
    private R() {}
}
