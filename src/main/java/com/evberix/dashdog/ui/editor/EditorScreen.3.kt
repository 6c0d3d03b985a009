package com.evberix.dashdog.ui.editor

import com.evberix.dashdog.R
import com.evberix.dashdog.protocol.DashboardPreset
import com.evberix.dashdog.viewmodel.DashDogViewModel

// Top-level helpers of the editor screen. They read and write the editor's state
// holders, apply draft changes with undo/redo, and handle the import, export,
// save and delete actions.

// ─── Editor Undo/redo ───────────────────────────────────────────────────────
private fun applyDraftChange(
    draftPreset: androidx.compose.runtime.MutableState<DashboardPreset>,
    undoStack: androidx.compose.runtime.MutableState<List<DashboardPreset>>,
    redoStack: androidx.compose.runtime.MutableState<List<DashboardPreset>>,
    updated: DashboardPreset
) {
    // A change equal to the current draft is ignored, so it adds no undo step and keeps the redo
    // history.
    if (updated == draftPreset.value) return
    // Undo keeps at most the 30 most recent prior drafts; once full, each new edit drops the
    // oldest.
    undoStack.value = (undoStack.value + draftPreset.value).takeLast(30)
    // Any new edit invalidates redo history.
    redoStack.value = emptyList()
    draftPreset.value = updated
}

// ─── Editor Import/export ───────────────────────────────────────────────────
private fun onImportResult(
    viewModel: DashDogViewModel,
    context: android.content.Context,
    draftPreset: androidx.compose.runtime.MutableState<DashboardPreset>,
    pageIndex: androidx.compose.runtime.MutableIntState,
    selectedWidgetId: androidx.compose.runtime.MutableState<String?>,
    statusBanner: androidx.compose.runtime.MutableState<Pair<String, Boolean>?>,
    uri: android.net.Uri?
) {
    // A null uri means the picker was cancelled, so nothing changes.
    if (uri == null) return
    val result = viewModel.importPresetFromUri(uri)
    result.onSuccess { imported ->
        draftPreset.value = imported
        // The previous page and selection may not exist in the imported preset.
        pageIndex.intValue = 0
        selectedWidgetId.value = null
        statusBanner.value = context.getString(R.string.msg_import_success, imported.name) to true
    }
    result.onFailure { error ->
        val msg = if (error.message == "FREE_SLOT_LIMIT") {
            context.getString(R.string.editor_free_slot_limit)
        } else {
            context.getString(R.string.msg_import_failed, error.message ?: "Invalid JSON")
        }
        statusBanner.value = msg to false
    }
}

private fun onExportResult(
    viewModel: DashDogViewModel,
    draftPreset: androidx.compose.runtime.MutableState<DashboardPreset>,
    context: android.content.Context,
    statusBanner: androidx.compose.runtime.MutableState<Pair<String, Boolean>?>,
    uri: android.net.Uri?
) {
    if (uri == null) return
    viewModel.exportPresetToUri(draftPreset.value, uri)
        .onSuccess { statusBanner.value = context.getString(R.string.msg_export_success) to true }
        .onFailure { err ->
            statusBanner.value = context.getString(R.string.msg_export_failed, err.message ?: "Write error") to false
        }
}

// ─── Editor actions ─────────────────────────────────────────────────────────
private fun onSaveClick(
    viewModel: DashDogViewModel,
    draftPreset: androidx.compose.runtime.MutableState<DashboardPreset>,
    context: android.content.Context,
    statusBanner: androidx.compose.runtime.MutableState<Pair<String, Boolean>?>
) {
    val presetToSave = if (viewModel.isBuiltInPreset(draftPreset.value.id)) {
        // Built-in presets are saved as a copy with a "_custom" id, and " Custom" is appended to
        // the name only once.
        val copyName = if (draftPreset.value.name.endsWith(" Custom")) draftPreset.value.name else draftPreset.value.name + " Custom"
        draftPreset.value.copy(id = "${draftPreset.value.id}_custom", name = copyName, author = "User")
    } else draftPreset.value

    val result = viewModel.saveCustomPreset(presetToSave)
    result.onSuccess { saved ->
        draftPreset.value = saved
        statusBanner.value = context.getString(R.string.editor_saved_ok, saved.name) to true
    }
    result.onFailure { error ->
        val msg = if (error.message == "FREE_SLOT_LIMIT") context.getString(R.string.editor_free_slot_limit)
                  else error.message ?: "Save failed"
        statusBanner.value = msg to false
    }
}

private fun onDeleteClick(
    viewModel: DashDogViewModel,
    onBack: () -> Unit,
    draftPreset: androidx.compose.runtime.MutableState<DashboardPreset>
) {
    // Built-in presets are never deleted, and the screen stays open for them.
    if (!viewModel.isBuiltInPreset(draftPreset.value.id)) {
        viewModel.deleteCustomPreset(draftPreset.value.id)
        onBack()
    }
}

private fun onExportClick(
    exportLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, *>,
    draftPreset: androidx.compose.runtime.MutableState<DashboardPreset>
) {
    exportLauncher.launch("${draftPreset.value.id}.dashdog.json")
}
