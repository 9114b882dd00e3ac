package com.telretor.desktopdisplay;

public final class R {
    private R() {}
}
