/*
 * Holds the app's text styles as one immutable value: six TextStyle properties with defaults, all
 * sans-serif with tabular figures ("tnum"), so digits keep equal width as numbers change. Sizes
 * run 84, 52, 22, 14 and 11 sp, plus a 14 sp body style. Line heights are in em, so they scale
 * with each size. Two getters give other names to existing styles.
 */
package com.evberix.dashdog.designsystem

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/**
 * As a data class it can be copy()'d to swap single styles while keeping the other defaults; for
 * example, t1GearAnchor's 0.95.em at 84 sp gives a line about 79.8 sp tall.
 */
data class DashDogTypeScale(
    val t1GearAnchor: TextStyle = TextStyle(
        fontSize = 84.sp,
        fontWeight = FontWeight.Black,
        fontFamily = FontFamily.SansSerif,
        fontFeatureSettings = "tnum",
        lineHeight = 0.95.em,
    ),
    val t2PrimarySpeed: TextStyle = TextStyle(
        fontSize = 52.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.SansSerif,
        letterSpacing = (-0.02).em,
        fontFeatureSettings = "tnum",
        lineHeight = 1.em,
    ),
    val t3SecondaryTelemetry: TextStyle = TextStyle(
        fontSize = 22.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.SansSerif,
        fontFeatureSettings = "tnum",
        lineHeight = 1.15.em,
    ),
    val t4ControlTitle: TextStyle = TextStyle(
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.SansSerif,
        letterSpacing = 0.02.em,
        fontFeatureSettings = "tnum",
        lineHeight = 1.18.em,
    ),
    val t5MicroLabel: TextStyle = TextStyle(
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.SansSerif,
        letterSpacing = 0.10.em,
        fontFeatureSettings = "tnum",
        lineHeight = 1.15.em,
    ),
    val bodyCopy: TextStyle = TextStyle(
        fontSize = 14.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = FontFamily.SansSerif,
        fontFeatureSettings = "tnum",
        lineHeight = 1.35.em,
    ),
) {
    // Other names callers use: a screen title and a control-sized line.
    val t2Subsection: TextStyle get() = t3SecondaryTelemetry
    // Reads t4ControlTitle on each access, so a copy() with a new t4ControlTitle changes this
    // alias too.
    val t3ManualControl: TextStyle get() = t4ControlTitle
}
