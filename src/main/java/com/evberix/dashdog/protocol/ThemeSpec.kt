/*
 * Carries a theme's eight colors, font family and a true-black flag as one kotlinx-serializable
 * value.
 */
package com.evberix.dashdog.protocol

import kotlinx.serialization.Serializable

/**
 * Decoding requires all eight colors; fontFamily and oledTrueBlack fall back to their defaults
 * when absent.
 */
@Serializable
data class ThemeSpec(
  val backgroundColor: String,
  val surfaceColor: String,
  val primaryColor: String,
  val accentColor: String,
  val warningColor: String,
  val dangerColor: String,
  val textColor: String,
  val mutedTextColor: String,
  val fontFamily: String = "sans",
  val oledTrueBlack: Boolean = false
)
