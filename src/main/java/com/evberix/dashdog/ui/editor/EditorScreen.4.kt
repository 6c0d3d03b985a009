package com.evberix.dashdog.ui.editor

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evberix.dashdog.designsystem.DashDogTheme
import com.evberix.dashdog.designsystem.cockpitModuleChrome
import com.evberix.dashdog.protocol.DashboardPage

// Layout preview of a dashboard page on a 24×12 grid; tapping a widget selects it,
// tapping empty space clears the selection.
@Composable
private fun BlueprintGridCanvas(
    page: DashboardPage,
    selectedWidgetId: String?,
    onSelectWidget: (String?) -> Unit,
    modifier: Modifier = Modifier,
) {
    val p = DashDogTheme.palette
    // The outer clickable clears the selection; each widget tile has its own clickable, so a tap
    // on a tile selects it and never reaches this one. Padding comes after clickable, so the 4dp
    // margin also clears.
    BoxWithConstraints(
        modifier =
            modifier
                .cockpitModuleChrome(p.recessedWell, 10.dp)
                .clickable { onSelectWidget(null) }
                .padding(4.dp),
    ) {
        val cols = 24
        val rows = 12
        // Cell sizes come from the padded box, the same area the Canvas fills, so grid lines and
        // tiles line up. For example, maxWidth 480dp gives cellW 20dp, and a widget at x=6 with
        // w=6 spans 120dp to 240dp.
        val cellW = maxWidth / cols
        val cellH = maxHeight / rows
        Canvas(modifier = Modifier.fillMaxSize()) {
            val grid = p.hairlineDivider.copy(alpha = 0.65f)
            val major = p.hairlineDivider
            val stepX = size.width / cols
            val stepY = size.height / rows
            // The range is inclusive, so 25 lines are drawn and both outer edges get one. Every
            // sixth column (0, 6, 12, 18, 24) is drawn heavier.
            for (c in 0..cols) {
                val x = c * stepX
                drawLine(
                    color = if (c % 6 == 0) major else grid,
                    start = Offset(x, 0f),
                    end = Offset(x, size.height),
                    strokeWidth = if (c % 6 == 0) 1.5f else 0.75f,
                )
            }
            // Every fourth row (0, 4, 8, 12) is drawn heavier.
            for (r in 0..rows) {
                val y = r * stepY
                drawLine(
                    color = if (r % 4 == 0) major else grid,
                    start = Offset(0f, y),
                    end = Offset(size.width, y),
                    strokeWidth = if (r % 4 == 0) 1.5f else 0.75f,
                )
            }
        }
        // Tiles are placed in list order, so a later widget covers an earlier one where they
        // overlap.
        page.widgets.forEach { w ->
            val sel = w.id == selectedWidgetId
            // The 1.5dp inset leaves a visible gap between adjacent tiles. The inner padding comes
            // after clickable, so the whole tile stays tappable.
            Box(
                modifier =
                    Modifier
                        .offset(cellW * w.x, cellH * w.y)
                        .width(cellW * w.w)
                        .height(cellH * w.h)
                        .padding(1.5.dp)
                        .clip(RoundedCornerShape(3.dp))
                        .background(if (sel) p.elevatedControl else p.panelSurface.copy(alpha = 0.92f))
                        .border(
                            if (sel) 2.dp else 1.dp,
                            if (sel) p.telemetryAmber else p.hairlineDivider,
                            RoundedCornerShape(3.dp),
                        )
                        .clickable { onSelectWidget(w.id) }
                        .padding(horizontal = 4.dp, vertical = 2.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.SpaceBetween) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        val typeTag = widgetTypeShortTag(w.type)
                        Text(
                            text = typeTag,
                            color = if (sel) p.telemetryAmber else p.steelMuted,
                            style = DashDogTheme.typography.t5MicroLabel.copy(fontSize = 8.sp),
                        )
                        // Grid coordinates are shown only on the selected tile.
                        if (sel) {
                            // Grid position and size of the selected widget
                            Text(
                                text = "${w.x},${w.y} · ${w.w}×${w.h}",
                                color = p.telemetryAmber,
                                style =
                                    DashDogTheme.typography.t5MicroLabel.copy(
                                        fontSize = 8.sp,
                                        // Tabular figures
                                        fontFeatureSettings = "tnum",
                                    ),
                            )
                        }
                    }
                    // A blank label falls back to the id, so a tile always shows some text.
                    val labelStr =
                        if (w.label.isBlank()) w.id else w.label
                    Text(
                        text = labelStr.uppercase(),
                        color = p.iceWhite,
                        style =
                            DashDogTheme.typography.t5MicroLabel.copy(
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold,
                            ),
                        maxLines = 2,
                    )
                }
            }
        }
    }
}
