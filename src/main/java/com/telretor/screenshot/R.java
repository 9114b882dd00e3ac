package com.telretor.screenshot;

public final class R {
    private R() {}
}
