package com.evberix.dashdog.transport;

public final class R {
    private R() {}
}
