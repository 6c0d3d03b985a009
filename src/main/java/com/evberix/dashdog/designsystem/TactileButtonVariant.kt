package com.evberix.dashdog.designsystem

/**
 * A fixed set of four tactile button variants, ordered as declared.
 */
enum class TactileButtonVariant {
    PrimaryEmerald,
    PrimaryAmber,
    SurfaceSteel,
    DangerCrimson,
}
