package com.telretor.mediatools;

public final class R {
    private R() {}
}
