/*
 * Supplies the type scale through a static composition local that defaults to a new
 * DashDogTypeScale, and loads one bundled font.
 */
package com.evberix.dashdog.designsystem

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import com.evberix.dashdog.R

val LocalDashDogTypography = staticCompositionLocalOf { DashDogTypeScale() }

/** Font of the cockpit's preset names. */
val GtooniumFontFamily = FontFamily(Font(R.font.gtoonium))
