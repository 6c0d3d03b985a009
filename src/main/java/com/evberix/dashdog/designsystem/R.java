package com.evberix.dashdog.designsystem;

public final class R {
    private R() {}
}
