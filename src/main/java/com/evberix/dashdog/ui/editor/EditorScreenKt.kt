package com.evberix.dashdog.ui.editor

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.runtime.MutableState
import com.evberix.dashdog.protocol.ButtonBoxConfig
import com.evberix.dashdog.protocol.ButtonSpec
import com.evberix.dashdog.protocol.DashboardPage
import com.evberix.dashdog.protocol.DashboardPreset
import com.evberix.dashdog.protocol.WidgetSpec
import com.evberix.dashdog.protocol.WidgetStyle
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

// This file holds part of the EditorScreen declarations: the shared JSON setup,
// helpers that rewrite the pages and widgets of a preset, and the edit callbacks
// that apply one change to the selected widget or page.
private val editorJson: Json = Json {
    // encodeDefaults writes every config field, even ones left at their default, while
    // explicitNulls = false leaves null fields out of the stored JSON.
    encodeDefaults = true
    explicitNulls = false
}

/** Helper: replace active page widgets list inside preset */
private fun updateActivePageWidgets(
    activePage: DashboardPage,
    preset: DashboardPreset,
    onUpdatePreset: (DashboardPreset) -> Unit,
    safePageIdx: Int,
    transform: (List<WidgetSpec>) -> List<WidgetSpec>
) {
    // The widgets come from activePage, not from preset.pages[safePageIdx]. Callers must pass the
    // page at that index, or its widgets end up written onto another page.
    val newWidgets = transform(activePage.widgets)
    onUpdatePreset(preset.copy(pages = preset.pages.mapIndexed { idx, p ->
        if (idx == safePageIdx) p.copy(widgets = newWidgets) else p
    }))
}

/** Helper: patch selected widget safely */
private fun updateSelectedWidget(
    selectedWidgetId: String?,
    activePage: DashboardPage,
    preset: DashboardPreset,
    onUpdatePreset: (DashboardPreset) -> Unit,
    safePageIdx: Int,
    transform: (WidgetSpec) -> WidgetSpec
) {
    // With no widget selected, the preset is left unchanged.
    val id = selectedWidgetId ?: return
    updateActivePageWidgets(activePage, preset, onUpdatePreset, safePageIdx) { widgets ->
        widgets.map { if (it.id == id) transform(it) else it }
    }
}

/** Switches to the next page, wrapping around after the last one. */
private fun selectNextPage(
    onSelectPage: (Int) -> Unit,
    safePageIdx: Int,
    preset: DashboardPreset
) {
    // This needs at least one page, since a size of zero makes the modulo divide by zero. With 3
    // pages, index 2 goes to 0.
    onSelectPage((safePageIdx + 1) % preset.pages.size)
}

private fun renamePreset(
    onUpdatePreset: (DashboardPreset) -> Unit,
    preset: DashboardPreset,
    newName: String
) {
    // Names are cut to 40 characters.
    onUpdatePreset(preset.copy(name = newName.take(40)))
}

private fun renameActivePage(
    preset: DashboardPreset,
    onUpdatePreset: (DashboardPreset) -> Unit,
    safePageIdx: Int,
    newTitle: String
) {
    onUpdatePreset(preset.copy(pages = preset.pages.mapIndexed { idx, p ->
        if (idx == safePageIdx) p.copy(title = newTitle.take(28)) else p
    }))
}

/** Removes the active page and selects the page before it. */
private fun deleteActivePage(
    preset: DashboardPreset,
    onUpdatePreset: (DashboardPreset) -> Unit,
    onSelectPage: (Int) -> Unit,
    safePageIdx: Int
) {
    // The rest of the pages shift down one index after the removal.
    val nextPages = preset.pages.filterIndexed { idx, _ -> idx != safePageIdx }
    onUpdatePreset(preset.copy(pages = nextPages))
    // Deleting index 0 stays on 0, which now shows the page that used to be second. Otherwise,
    // index 3 goes to 2.
    onSelectPage((safePageIdx - 1).coerceAtLeast(0))
}

/** Copies the selected widget one cell down-right, kept inside the 24x12 grid. */
private fun duplicateSelectedWidget(
    view: View,
    selectedWidget: WidgetSpec,
    onSelectWidget: (String?) -> Unit,
    activePage: DashboardPage,
    preset: DashboardPreset,
    onUpdatePreset: (DashboardPreset) -> Unit,
    safePageIdx: Int
) {
    view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
    // The id is the type plus the last five digits of the clock, so a clock of 1234567 gives
    // "_34567". The clamps keep the copy on the 24x12 grid, so a widget at x=20 with w=4 stays at
    // x=20.
    val dup = selectedWidget.copy(
        id = "${selectedWidget.type}_${System.currentTimeMillis() % 100000}",
        x = (selectedWidget.x + 1).coerceAtMost(24 - selectedWidget.w),
        y = (selectedWidget.y + 1).coerceAtMost(12 - selectedWidget.h)
    )
    updateActivePageWidgets(activePage, preset, onUpdatePreset, safePageIdx) { it + dup }
    // The copy is selected only after it has been added, so the selected id always exists on the
    // page.
    onSelectWidget(dup.id)
}

private fun deleteSelectedWidget(
    view: View,
    selectedWidget: WidgetSpec,
    onSelectWidget: (String?) -> Unit,
    activePage: DashboardPage,
    preset: DashboardPreset,
    onUpdatePreset: (DashboardPreset) -> Unit,
    safePageIdx: Int
) {
    view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
    val delId = selectedWidget.id
    updateActivePageWidgets(activePage, preset, onUpdatePreset, safePageIdx) { list ->
        list.filter { it.id != delId }
    }
    // The deleted id no longer exists, so the selection is cleared instead of pointing at nothing.
    onSelectWidget(null)
}

private fun moveSelectedWidgetLeft(
    selectedWidgetId: String?,
    activePage: DashboardPage,
    preset: DashboardPreset,
    onUpdatePreset: (DashboardPreset) -> Unit,
    safePageIdx: Int
) {
    updateSelectedWidget(selectedWidgetId, activePage, preset, onUpdatePreset, safePageIdx) { w ->
        w.copy(x = (w.x - 1).coerceAtLeast(0))
    }
}

private fun moveSelectedWidgetRight(
    selectedWidgetId: String?,
    activePage: DashboardPage,
    preset: DashboardPreset,
    onUpdatePreset: (DashboardPreset) -> Unit,
    safePageIdx: Int
) {
    updateSelectedWidget(selectedWidgetId, activePage, preset, onUpdatePreset, safePageIdx) { w ->
        w.copy(x = (w.x + 1).coerceAtMost(24 - w.w))
    }
}

private fun moveSelectedWidgetUp(
    selectedWidgetId: String?,
    activePage: DashboardPage,
    preset: DashboardPreset,
    onUpdatePreset: (DashboardPreset) -> Unit,
    safePageIdx: Int
) {
    updateSelectedWidget(selectedWidgetId, activePage, preset, onUpdatePreset, safePageIdx) { w ->
        w.copy(y = (w.y - 1).coerceAtLeast(0))
    }
}

private fun moveSelectedWidgetDown(
    selectedWidgetId: String?,
    activePage: DashboardPage,
    preset: DashboardPreset,
    onUpdatePreset: (DashboardPreset) -> Unit,
    safePageIdx: Int
) {
    updateSelectedWidget(selectedWidgetId, activePage, preset, onUpdatePreset, safePageIdx) { w ->
        w.copy(y = (w.y + 1).coerceAtMost(12 - w.h))
    }
}

private fun shrinkSelectedWidgetWidth(
    selectedWidgetId: String?,
    activePage: DashboardPage,
    preset: DashboardPreset,
    onUpdatePreset: (DashboardPreset) -> Unit,
    safePageIdx: Int
) {
    updateSelectedWidget(selectedWidgetId, activePage, preset, onUpdatePreset, safePageIdx) { w ->
        w.copy(w = (w.w - 1).coerceAtLeast(1))
    }
}

private fun growSelectedWidgetWidth(
    selectedWidgetId: String?,
    activePage: DashboardPage,
    preset: DashboardPreset,
    onUpdatePreset: (DashboardPreset) -> Unit,
    safePageIdx: Int
) {
    updateSelectedWidget(selectedWidgetId, activePage, preset, onUpdatePreset, safePageIdx) { w ->
        w.copy(w = (w.w + 1).coerceAtMost(24 - w.x))
    }
}

private fun shrinkSelectedWidgetHeight(
    selectedWidgetId: String?,
    activePage: DashboardPage,
    preset: DashboardPreset,
    onUpdatePreset: (DashboardPreset) -> Unit,
    safePageIdx: Int
) {
    updateSelectedWidget(selectedWidgetId, activePage, preset, onUpdatePreset, safePageIdx) { w ->
        w.copy(h = (w.h - 1).coerceAtLeast(1))
    }
}

private fun growSelectedWidgetHeight(
    selectedWidgetId: String?,
    activePage: DashboardPage,
    preset: DashboardPreset,
    onUpdatePreset: (DashboardPreset) -> Unit,
    safePageIdx: Int
) {
    updateSelectedWidget(selectedWidgetId, activePage, preset, onUpdatePreset, safePageIdx) { w ->
        w.copy(h = (w.h + 1).coerceAtMost(12 - w.y))
    }
}

private fun relabelSelectedWidget(
    selectedWidgetId: String?,
    activePage: DashboardPage,
    preset: DashboardPreset,
    onUpdatePreset: (DashboardPreset) -> Unit,
    safePageIdx: Int,
    newLabel: String
) {
    updateSelectedWidget(selectedWidgetId, activePage, preset, onUpdatePreset, safePageIdx) {
        // Labels are cut to 28 characters.
        it.copy(label = newLabel.take(28))
    }
}

private fun setSelectedWidgetChannel(
    view: View,
    channel: String,
    selectedWidgetId: String?,
    activePage: DashboardPage,
    preset: DashboardPreset,
    onUpdatePreset: (DashboardPreset) -> Unit,
    safePageIdx: Int
) {
    view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
    updateSelectedWidget(selectedWidgetId, activePage, preset, onUpdatePreset, safePageIdx) {
        it.copy(channel = channel)
    }
}

/** Sets the colour of the selected widget, starting from a default style if it has none. */
private fun setSelectedWidgetColor(
    view: View,
    hex: String,
    selectedWidgetId: String?,
    activePage: DashboardPage,
    preset: DashboardPreset,
    onUpdatePreset: (DashboardPreset) -> Unit,
    safePageIdx: Int
) {
    view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
    updateSelectedWidget(selectedWidgetId, activePage, preset, onUpdatePreset, safePageIdx) { w ->
        val curStyle = w.style ?: WidgetStyle()
        w.copy(style = curStyle.copy(hex = hex))
    }
}

/** Parses the column count, clamps it to 1..6 and stores the updated button box config. */
private fun setButtonBoxColumns(
    cfg: ButtonBoxConfig,
    selectedWidgetId: String?,
    activePage: DashboardPage,
    preset: DashboardPreset,
    onUpdatePreset: (DashboardPreset) -> Unit,
    safePageIdx: Int,
    txt: String
) {
    // Text that is not a number, such as an empty field mid-edit, leaves the config unchanged.
    val columns = txt.toIntOrNull() ?: return
    // For example, "9" becomes 6 and "0" becomes 1.
    val c = columns.coerceIn(1, 6)
    val nextCfg = cfg.copy(columns = c)
    updateSelectedWidget(selectedWidgetId, activePage, preset, onUpdatePreset, safePageIdx) {
        // The config is stored as a JsonObject made from the whole ButtonBoxConfig, and it
        // replaces the widget's previous config.
        it.copy(config = editorJson.encodeToJsonElement(ButtonBoxConfig.serializer(), nextCfg).jsonObject)
    }
}

private fun relabelButtonBoxButton(
    cfg: ButtonBoxConfig,
    idx: Int,
    btn: ButtonSpec,
    selectedWidgetId: String?,
    activePage: DashboardPage,
    preset: DashboardPreset,
    onUpdatePreset: (DashboardPreset) -> Unit,
    safePageIdx: Int,
    newLbl: String
) {
    // idx must be a valid index into cfg.buttons. The copy leaves cfg itself unchanged.
    val nextBtns = cfg.buttons.toMutableList()
    nextBtns[idx] = btn.copy(label = newLbl.take(20))
    val nextCfg = cfg.copy(buttons = nextBtns)
    updateSelectedWidget(selectedWidgetId, activePage, preset, onUpdatePreset, safePageIdx) {
        it.copy(config = editorJson.encodeToJsonElement(ButtonBoxConfig.serializer(), nextCfg).jsonObject)
    }
}

/** Adds a new widget of the chosen type (at most 48 per page) and closes the add dialog. */
private fun addWidgetOfType(
    activePage: DashboardPage,
    typeId: String,
    onSelectWidget: (String?) -> Unit,
    preset: DashboardPreset,
    onUpdatePreset: (DashboardPreset) -> Unit,
    safePageIdx: Int,
    showAddModal: MutableState<Boolean>
) {
    // At 48 widgets nothing is added, but the dialog still closes.
    if (activePage.widgets.size < 48) {
        // The current widget count is passed to createDefaultWidget.
        val created = createDefaultWidget(typeId, activePage.widgets.size)
        updateActivePageWidgets(activePage, preset, onUpdatePreset, safePageIdx) { it + created }
        onSelectWidget(created.id)
    }
    showAddModal.value = false
}
