package com.evberix.dashdog.protocol;

public final class R {
    private R() {}
}
