/*
 * Builds the dashboard's outline icons as lazily created vector images on one singleton object,
 * and maps button names to them. Every property passes its geometry to the private icon helper,
 * which sets a 24 by 24 unit viewport at 24dp. Each path is drawn with the shared white brush,
 * round caps and joins, and no fill. forButtonIcon matches fifteen exact, case-sensitive names, so
 * "Hazard" or an empty string gets customSwitch. Reading an icon through it triggers that icon's
 * first build. The wifi, USB, Bluetooth, night, settings, QR and back icons are not in its table.
 */
package com.evberix.dashdog.designsystem

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp

/**
 * Custom instrument-cluster icons for the cockpit.
 *
 * Conventions:
 *  - 24dp viewport, outline (stroke) style, drawn white so tinting applies cleanly.
 *  - Each icon is built lazily on first access.
 *
 * Unknown names fall back to [customSwitch].
 */
object CockpitIcons {

    /**
     * Every addPath call below uses this one brush, so its colour sets the stroke colour of all
     * icons at once.
     */
    private val strokeBrush = SolidColor(Color.White)

    /**
     * Each call makes a new builder, runs the caller's drawing block on it, then builds. The
     * viewport is 24 units on a 24dp default size, so one unit is one dp. A strokeLineWidth of 2f
     * draws 2dp wide, and the same icon shown at 48dp draws it 4dp wide.
     */
    private fun icon(name: String, build: ImageVector.Builder.() -> Unit): ImageVector =
        ImageVector.Builder(
            name = name,
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        ).apply(build).build()

    /**
     * Kotlin's lazy defaults to synchronized mode, so the vector is built once on first read and
     * that same instance is returned afterwards.
     */
    val lights: ImageVector by lazy {
        icon("dd_lights") {
            val path = PathBuilder().apply {
                // lamp housing
                moveTo(11f, 6f)
                // The two curves bow left from (11,6) through (5,12) to (11,18). close() then
                // draws a straight edge at x = 11 back to the start, giving a D-shaped housing.
                curveTo(7f, 6f, 5f, 8.5f, 5f, 12f)
                curveTo(5f, 15.5f, 7f, 18f, 11f, 18f)
                close()
                // light rays
                moveTo(14f, 8f); lineTo(20f, 9f)
                moveTo(14f, 12f); lineTo(20f, 12f)
                // The outer rays tilt toward the middle, the top one from y 8 to 9 and the bottom
                // one from 16 to 15, unlike the parallel rays of highBeam.
                moveTo(14f, 16f); lineTo(20f, 15f)
            }
            // No fill brush is passed, so only the outline is stroked.
            addPath(path.nodes, stroke = strokeBrush, strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round)
        }
    }

    val highBeam: ImageVector by lazy {
        icon("dd_highbeam") {
            val path = PathBuilder().apply {
                // The housing repeats lights exactly, so an edit to one housing has to be copied
                // to keep the two icons matching.
                moveTo(11f, 6f)
                curveTo(7f, 6f, 5f, 8.5f, 5f, 12f)
                curveTo(5f, 15.5f, 7f, 18f, 11f, 18f)
                close()
                // straight, parallel rays
                moveTo(14f, 7f); lineTo(20f, 7f)
                // Four rays split y 7 to 17 into three equal gaps of about 3.3 units.
                moveTo(14f, 10.3f); lineTo(20f, 10.3f)
                moveTo(14f, 13.7f); lineTo(20f, 13.7f)
                moveTo(14f, 17f); lineTo(20f, 17f)
            }
            addPath(path.nodes, stroke = strokeBrush, strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round)
        }
    }

    val hazard: ImageVector by lazy {
        icon("dd_hazard") {
            val path = PathBuilder().apply {
                // The inner triangle (y 9 to 17) sits inside the outer one (y 4 to 19). Each
                // close() joins the last corner back to its own moveTo point.
                moveTo(12f, 4f); lineTo(21f, 19f); lineTo(3f, 19f); close()
                moveTo(12f, 9f); lineTo(18f, 17f); lineTo(6f, 17f); close()
            }
            addPath(path.nodes, stroke = strokeBrush, strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round)
        }
    }

    val leftBlinker: ImageVector by lazy {
        icon("dd_left_blinker") {
            val path = PathBuilder().apply {
                // A 14-unit shaft runs from x 19 to 5, then two 6-unit legs meet at its left tip
                // (5,12).
                moveTo(19f, 12f); lineTo(5f, 12f)
                moveTo(11f, 6f); lineTo(5f, 12f); lineTo(11f, 18f)
            }
            // The 2.2f stroke is a little thicker than most icons here, and rightBlinker and
            // arrowBack use the same width.
            addPath(path.nodes, stroke = strokeBrush, strokeLineWidth = 2.2f,
                strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round)
        }
    }

    val rightBlinker: ImageVector by lazy {
        icon("dd_right_blinker") {
            val path = PathBuilder().apply {
                // This mirrors leftBlinker about x = 12: each x becomes 24 minus x, so 5 maps to
                // 19 and 11 to 13.
                moveTo(5f, 12f); lineTo(19f, 12f)
                moveTo(13f, 6f); lineTo(19f, 12f); lineTo(13f, 18f)
            }
            addPath(path.nodes, stroke = strokeBrush, strokeLineWidth = 2.2f,
                strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round)
        }
    }

    val parkBrake: ImageVector by lazy {
        icon("dd_park_brake") {
            val path = PathBuilder().apply {
                // Four quarter curves approximate a circle of radius 7 centred on (12,12). They
                // return to (12,5) without close().
                moveTo(12f, 5f)
                curveTo(16f, 5f, 19f, 8f, 19f, 12f)
                curveTo(19f, 16f, 16f, 19f, 12f, 19f)
                curveTo(8f, 19f, 5f, 16f, 5f, 12f)
                curveTo(5f, 8f, 8f, 5f, 12f, 5f)
                // A stem rises from y 16 to 8, then a bowl bulges right and rejoins the stem at y
                // 12.
                moveTo(10f, 16f); lineTo(10f, 8f)
                lineTo(13.5f, 8f); curveTo(15f, 8f, 15f, 12f, 13.5f, 12f); lineTo(10f, 12f)
            }
            addPath(path.nodes, stroke = strokeBrush, strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round)
        }
    }

    val cruise: ImageVector by lazy {
        icon("dd_cruise") {
            val path = PathBuilder().apply {
                // The arch rises from (5,17) to a peak at (12,6) and falls to (19,17). Its ends
                // stay open because nothing closes the path.
                moveTo(5f, 17f)
                curveTo(5f, 11f, 8.5f, 6f, 12f, 6f)
                curveTo(15.5f, 6f, 19f, 11f, 19f, 17f)
                // The needle leaves (12,14) toward the upper right, and a separate short dash sits
                // at the top-left.
                moveTo(12f, 14f); lineTo(16.5f, 9.5f)
                moveTo(4f, 6f); lineTo(7f, 6f)
            }
            addPath(path.nodes, stroke = strokeBrush, strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round)
        }
    }

    val retarder: ImageVector by lazy {
        icon("dd_retarder") {
            val path = PathBuilder().apply {
                moveTo(6f, 6f); lineTo(6f, 18f)
                moveTo(18f, 6f); lineTo(18f, 18f)
                // Two uprights stand six units in from each side, with a closed 4 by 6 box between
                // them.
                moveTo(10f, 9f); lineTo(14f, 9f); lineTo(14f, 15f); lineTo(10f, 15f); close()
            }
            addPath(path.nodes, stroke = strokeBrush, strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round)
        }
    }

    // Start engine: a power symbol (vertical bar over an open ring).
    val starter: ImageVector by lazy {
        icon("dd_starter") {
            val path = PathBuilder().apply {
                // The bar from y 4 to 11 is drawn first. The ring then runs from (7.8,7.2) around
                // the bottom to (16.2,7.2). Leaving out close() keeps the top gap where the bar
                // sits.
                moveTo(12f, 4f); lineTo(12f, 11f)
                moveTo(7.8f, 7.2f)
                curveTo(5.5f, 9.4f, 5.4f, 13.4f, 7.5f, 16f)
                curveTo(9.8f, 18.8f, 14.2f, 18.8f, 16.5f, 16f)
                curveTo(18.6f, 13.4f, 18.5f, 9.4f, 16.2f, 7.2f)
            }
            addPath(path.nodes, stroke = strokeBrush, strokeLineWidth = 2.1f,
                strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round)
        }
    }

    val wipers: ImageVector by lazy {
        icon("dd_wipers") {
            val path = PathBuilder().apply {
                moveTo(4f, 11f)
                // close() draws the last side from (7,17) back to (4,11). The line from (12,17) to
                // (15,8) is a separate stroke laid over that outline.
                curveTo(8f, 6f, 16f, 6f, 20f, 11f)
                lineTo(17f, 17f)
                curveTo(14f, 15f, 10f, 15f, 7f, 17f)
                close()
                moveTo(12f, 17f); lineTo(15f, 8f)
            }
            addPath(path.nodes, stroke = strokeBrush, strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round)
        }
    }

    val horn: ImageVector by lazy {
        icon("dd_horn") {
            val path = PathBuilder().apply {
                // speaker cone
                moveTo(4f, 10f); lineTo(9f, 10f); lineTo(15f, 6f); lineTo(15f, 18f); lineTo(9f, 14f)
                lineTo(4f, 14f); close()
                // sound waves
                moveTo(18f, 9f); lineTo(20f, 12f); lineTo(18f, 15f)
            }
            addPath(path.nodes, stroke = strokeBrush, strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round)
        }
    }

    val pitLimiter: ImageVector by lazy {
        icon("dd_pit") {
            val path = PathBuilder().apply {
                // A full-width bar runs across the top. The upright at x 7 carries an open loop
                // from y 11 to 14.5 that ends back at the stem.
                moveTo(4f, 7f); lineTo(20f, 7f)
                moveTo(7f, 11f); lineTo(7f, 18f)
                moveTo(7f, 11f); lineTo(11f, 11f); lineTo(11f, 14.5f); lineTo(7f, 14.5f)
                moveTo(15f, 11f); lineTo(15f, 18f)
            }
            addPath(path.nodes, stroke = strokeBrush, strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round)
        }
    }

    val drsFlap: ImageVector by lazy {
        icon("dd_drs") {
            val path = PathBuilder().apply {
                // The second moveTo repeats the current point (18,6). It starts a new subpath at
                // the same spot, so the vertical drops from the top of the slanted line.
                moveTo(4f, 16f); lineTo(19f, 16f)
                moveTo(5f, 11f); lineTo(18f, 6f)
                moveTo(18f, 6f); lineTo(18f, 11f)
            }
            addPath(path.nodes, stroke = strokeBrush, strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round)
        }
    }

    val diffLock: ImageVector by lazy {
        icon("dd_diff_lock") {
            val path = PathBuilder().apply {
                // This is retarder plus a crossbar at y 12. The crossbar passes through the box at
                // its mid-height.
                moveTo(6f, 6f); lineTo(6f, 18f)
                moveTo(18f, 6f); lineTo(18f, 18f)
                moveTo(6f, 12f); lineTo(18f, 12f)
                moveTo(10f, 9f); lineTo(14f, 9f); lineTo(14f, 15f); lineTo(10f, 15f); close()
            }
            addPath(path.nodes, stroke = strokeBrush, strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round)
        }
    }

    val axleLift: ImageVector by lazy {
        icon("dd_axle_lift") {
            val path = PathBuilder().apply {
                // The arrow shaft stops at y 14, leaving a 3-unit gap above the ground line at y
                // 17.
                moveTo(4f, 17f); lineTo(20f, 17f)
                moveTo(12f, 14f); lineTo(12f, 6f)
                moveTo(8f, 10f); lineTo(12f, 6f); lineTo(16f, 10f)
            }
            addPath(path.nodes, stroke = strokeBrush, strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round)
        }
    }

    /**
     * forButtonIcon returns this icon for every name it does not list.
     */
    val customSwitch: ImageVector by lazy {
        icon("dd_custom") {
            val path = PathBuilder().apply {
                // A closed 12-unit square from 6 to 18, with a 4-unit dash centred at (12,12).
                moveTo(6f, 6f); lineTo(18f, 6f); lineTo(18f, 18f); lineTo(6f, 18f); close()
                moveTo(10f, 12f); lineTo(14f, 12f)
            }
            addPath(path.nodes, stroke = strokeBrush, strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round)
        }
    }

    val wifiLink: ImageVector by lazy {
        icon("dd_wifi") {
            val path = PathBuilder().apply {
                moveTo(4f, 9f)
                curveTo(9f, 4.5f, 15f, 4.5f, 20f, 9f)
                moveTo(7f, 12.5f)
                curveTo(10f, 9.8f, 14f, 9.8f, 17f, 12.5f)
                // The three arcs narrow downward: the top spans x 4 to 20, the middle 7 to 17 and
                // the smallest 10.5 to 13.5.
                moveTo(10.5f, 16f)
                curveTo(11.5f, 15f, 12.5f, 15f, 13.5f, 16f)
                // center dot
                moveTo(12f, 18.5f); lineTo(12f, 18.6f)
            }
            addPath(path.nodes, stroke = strokeBrush, strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round)
        }
    }

    /** USB connection. */
    val usbCable: ImageVector by lazy {
        icon("dd_usb") {
            val path = PathBuilder().apply {
                // The stem runs from the arrow tip at y 4 down to y 19. The side branches leave it
                // at y 15 and y 13, so they sit at different heights.
                moveTo(12f, 4f); lineTo(12f, 19f)
                moveTo(9f, 7f); lineTo(12f, 4f); lineTo(15f, 7f)
                moveTo(12f, 15f); lineTo(7f, 12f); lineTo(7f, 9f)
                moveTo(12f, 13f); lineTo(17f, 10f); lineTo(17f, 8f)
            }
            addPath(path.nodes, stroke = strokeBrush, strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round)
        }
    }

    /** Bluetooth connection. */
    val bluetoothLink: ImageVector by lazy {
        icon("dd_bt") {
            val path = PathBuilder().apply {
                // Each zigzag touches the stem only at its own end, at the top (12,4) or the
                // bottom (12,20).
                moveTo(12f, 4f); lineTo(12f, 20f)
                moveTo(12f, 4f); lineTo(17f, 8.5f); lineTo(7f, 15.5f)
                moveTo(7f, 8.5f); lineTo(17f, 15.5f); lineTo(12f, 20f)
            }
            addPath(path.nodes, stroke = strokeBrush, strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round)
        }
    }

    /** Night lighting: a crescent moon. */
    val nightLamp: ImageVector by lazy {
        icon("dd_night") {
            val path = PathBuilder().apply {
                // The outer and inner arcs of the crescent form one subpath. close() adds the
                // short segment from (18.8,16.4) back to (17,15.5).
                moveTo(17f, 15.5f)
                curveTo(12f, 16.5f, 8.5f, 13f, 9.5f, 8f)
                curveTo(10f, 6f, 11f, 4.8f, 12.2f, 4f)
                curveTo(7.5f, 4.3f, 4.2f, 8.5f, 4.8f, 13.2f)
                curveTo(5.4f, 17.8f, 9.6f, 20.5f, 14.3f, 19.6f)
                curveTo(16.2f, 19.2f, 17.8f, 18f, 18.8f, 16.4f)
                close()
            }
            addPath(path.nodes, stroke = strokeBrush, strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round)
        }
    }

    /** Settings gear: a hub circle with eight spokes. */
    val settingsGear: ImageVector by lazy {
        icon("dd_settings") {
            val path = PathBuilder().apply {
                // hub
                moveTo(12f, 8.5f)
                // The hub has radius 3.5 around (12,12). Each spoke's inner end is 6 units from
                // the centre, leaving a 2.5-unit gap.
                curveTo(13.9f, 8.5f, 15.5f, 10.1f, 15.5f, 12f)
                curveTo(15.5f, 13.9f, 13.9f, 15.5f, 12f, 15.5f)
                curveTo(10.1f, 15.5f, 8.5f, 13.9f, 8.5f, 12f)
                curveTo(8.5f, 10.1f, 10.1f, 8.5f, 12f, 8.5f)
                // spokes
                moveTo(12f, 4f); lineTo(12f, 6f)
                moveTo(12f, 18f); lineTo(12f, 20f)
                moveTo(4f, 12f); lineTo(6f, 12f)
                moveTo(18f, 12f); lineTo(20f, 12f)
                // The diagonal spokes lie on 45-degree lines and span 1.4 units on each axis. That
                // makes them about 2 units long, like the straight spokes.
                moveTo(6.3f, 6.3f); lineTo(7.7f, 7.7f)
                moveTo(16.3f, 16.3f); lineTo(17.7f, 17.7f)
                moveTo(17.7f, 6.3f); lineTo(16.3f, 7.7f)
                moveTo(7.7f, 16.3f); lineTo(6.3f, 17.7f)
            }
            addPath(path.nodes, stroke = strokeBrush, strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round)
        }
    }

    /** QR scanner frame. */
    val qrScanner: ImageVector by lazy {
        icon("dd_qr") {
            val path = PathBuilder().apply {
                // Each corner bracket has two 4-unit legs meeting at a frame corner. The final
                // moveTo starts a scan line across the middle.
                moveTo(4f, 8f); lineTo(4f, 4f); lineTo(8f, 4f)
                moveTo(16f, 4f); lineTo(20f, 4f); lineTo(20f, 8f)
                moveTo(4f, 16f); lineTo(4f, 20f); lineTo(8f, 20f)
                moveTo(16f, 20f); lineTo(20f, 20f); lineTo(20f, 16f)
                moveTo(8f, 12f); lineTo(16f, 12f)
            }
            addPath(path.nodes, stroke = strokeBrush, strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round)
        }
    }

    /** Back arrow. */
    val arrowBack: ImageVector by lazy {
        icon("dd_back") {
            val path = PathBuilder().apply {
                // The geometry and stroke width match leftBlinker, but this is a separate vector,
                // so changing one leaves the other unchanged.
                moveTo(19f, 12f); lineTo(5f, 12f)
                moveTo(11f, 6f); lineTo(5f, 12f); lineTo(11f, 18f)
            }
            addPath(path.nodes, stroke = strokeBrush, strokeLineWidth = 2.2f,
                strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round)
        }
    }

    /**
     * Looks up a dashboard-button icon by name. Unknown names degrade to
     * [customSwitch] instead of throwing.
     */
    fun forButtonIcon(iconName: String): ImageVector = when (iconName) {
        "lights" -> lights
        "highbeam" -> highBeam
        "hazard" -> hazard
        "left_blinker" -> leftBlinker
        "right_blinker" -> rightBlinker
        "park_brake" -> parkBrake
        "starter" -> starter
        "cruise" -> cruise
        "wipers" -> wipers
        "horn" -> horn
        "axle_lift" -> axleLift
        "retarder" -> retarder
        "drs" -> drsFlap
        "pit" -> pitLimiter
        "diff_lock" -> diffLock
        else -> customSwitch
    }
}
