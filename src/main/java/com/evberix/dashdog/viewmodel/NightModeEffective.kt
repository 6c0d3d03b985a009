package com.evberix.dashdog.viewmodel

/** Resolves whether night mode is in effect from the override and the headlight state. */
fun isNightModeEffective(nightModeOverride: NightModeOverride, headlights: Boolean): Boolean =
    when (nightModeOverride) {
        NightModeOverride.FORCE_NIGHT -> true
        NightModeOverride.FORCE_DAY -> false
        // Only AUTO follows headlights; a forced value wins either way.
        NightModeOverride.AUTO -> headlights
    }
