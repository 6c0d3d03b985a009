package com.evberix.dashdog.telemetry;

public final class R {
    private R() {}
}
