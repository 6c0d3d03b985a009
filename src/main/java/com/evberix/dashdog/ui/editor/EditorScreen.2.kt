package com.evberix.dashdog.ui.editor

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.evberix.dashdog.protocol.DashboardPreset
import com.evberix.dashdog.viewmodel.DashDogViewModel

// Builds the editor's state holders, undo and redo handlers, page and widget
// selection, and the import and export launchers, then passes them to EditorContent.
@Composable
fun EditorScreen(
    viewModel: DashDogViewModel,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val presets = viewModel.presets.collectAsState()
    val activePresetIdx = viewModel.activePresetIndex.collectAsState()
    val activePageIdx = viewModel.activePageIndex.collectAsState()
    val entitlement = viewModel.entitlementState.collectAsState()
    // Falls back to the first preset, then to a built fallback, so the editor always has a preset
    // even when the list is empty or the active index is out of range.
    val initialPreset =
        presets.value.getOrNull(activePresetIdx.value) ?: presets.value.firstOrNull() ?: createFallbackPreset()
    // Every state keyed on initialPreset.id (draft, both history stacks, page, selection) resets
    // when the active preset changes. The banner below is not keyed and survives a switch.
    var draftPreset by remember(initialPreset.id) { mutableStateOf(initialPreset) }
    var undoStack by remember(initialPreset.id) {
        mutableStateOf<List<DashboardPreset>>(emptyList())
    }
    var redoStack by remember(initialPreset.id) {
        mutableStateOf<List<DashboardPreset>>(emptyList())
    }
    // coerceAtLeast(0) keeps the range valid for a preset with no pages. A size of 0 gives 0..0,
    // so the index becomes 0.
    var pageIndex by remember(initialPreset.id) {
        mutableIntStateOf(activePageIdx.value.coerceIn(0, (initialPreset.pages.size - 1).coerceAtLeast(0)))
    }
    var selectedWidgetId by remember(initialPreset.id) { mutableStateOf<String?>(null) }
    // The Boolean marks the banner as an error.
    var statusBanner by remember { mutableStateOf<Pair<String, Boolean>?>(null) } // message to isError

    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
        onResult = { selectedUri ->
            if (selectedUri != null) {
                // Read or parse exceptions become an error banner instead of escaping the
                // callback.
                runCatching {
                    val raw = context.contentResolver.openInputStream(selectedUri)
                        ?.bufferedReader()
                        ?.use { it.readText() }.orEmpty()
                    // The returned message becomes the banner. It is flagged as an error only when
                    // its text contains "blocked" or "failed".
                    viewModel.importPresetFromJson(raw)
                }.onSuccess { message ->
                    statusBanner = message to (
                        message.contains("blocked") ||
                            message.contains("failed")
                        )
                }.onFailure {
                    statusBanner = "PresetEditor: import failed: ${it.message}" to true
                }
            }
        },
    )
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json"),
        onResult = { destination ->
            if (destination != null) {
                runCatching {
                    context.contentResolver.openOutputStream(destination)
                        ?.bufferedWriter()
                        ?.use { writer ->
                            writer.write(PresetVault.export(draftPreset))
                        }
                }.onSuccess {
                    statusBanner = "PresetEditor: exported '${draftPreset.name}'" to false
                }.onFailure {
                    statusBanner = "PresetEditor: export failed: ${it.message}" to true
                }
            }
        },
    )

    // Read once so the arguments below all see the same draft and selection.
    val currentPreset = draftPreset
    val selectedId = selectedWidgetId
    // Undo and redo each cap the stack they push to at 30 entries, dropping the oldest. Any new
    // edit pushes the current draft onto undo and clears redo. Undo and redo re-clamp the page
    // index because the restored preset may have fewer pages. Saving a built-in preset stores it
    // as a new one, stamped with the current time.
    EditorContent(
        preset = currentPreset,
        pageIndex = pageIndex,
        selectedWidgetId = selectedId,
        isBuiltInPreset = viewModel.isBuiltInPreset(currentPreset.id),
        isProUnlocked = entitlement.value.isProUnlocked,
        customPresetCount = viewModel.customPresetCount(),
        canUndo = undoStack.isNotEmpty(),
        canRedo = redoStack.isNotEmpty(),
        statusBanner = statusBanner,
        onUndo = {
            val previous = undoStack.lastOrNull() ?: return@EditorContent
            undoStack = undoStack.dropLast(1)
            redoStack = (redoStack + draftPreset).takeLast(30)
            draftPreset = previous
            pageIndex = pageIndex.coerceIn(0, (previous.pages.size - 1).coerceAtLeast(0))
        },
        onRedo = {
            val next = redoStack.lastOrNull() ?: return@EditorContent
            redoStack = redoStack.dropLast(1)
            undoStack = (undoStack + draftPreset).takeLast(30)
            draftPreset = next
            pageIndex = pageIndex.coerceIn(0, (next.pages.size - 1).coerceAtLeast(0))
        },
        onPageSelected = { target ->
            pageIndex = target.coerceIn(0, (draftPreset.pages.size - 1).coerceAtLeast(0))
            selectedWidgetId = null
        },
        onSelectWidget = { widgetId -> selectedWidgetId = widgetId },
        onPresetChange = { updated ->
            undoStack = (undoStack + draftPreset).takeLast(30)
            redoStack = emptyList()
            draftPreset = updated
        },
        onSavePreset = {
            val preserveAsNew = viewModel.isBuiltInPreset(draftPreset.id)
            viewModel.savePresetDraft(draftPreset.copy(updatedAt = System.currentTimeMillis()), preserveAsNew)
            statusBanner = "PresetEditor: saved '${draftPreset.name}'" to false
        },
        onCreateNew = {
            viewModel.savePresetDraft(draftPreset, true)
            onBack()
        },
        onImport = {
            importLauncher.launch(arrayOf("application/json", "text/plain", "*/*"))
        },
        onExport = {
            exportLauncher.launch("${draftPreset.id}.json")
        },
        onBack = onBack,
    )
}
