/*
 * AUTO follows the headlights; FORCE_NIGHT and FORCE_DAY ignore them in isNightModeEffective.
 */
package com.evberix.dashdog.viewmodel

enum class NightModeOverride { AUTO, FORCE_NIGHT, FORCE_DAY }
