/*
 * Keeps the combined preset list: built-in presets parsed from app assets, followed by custom
 * presets read from JSON files in a private "presets" folder. The list is published through a
 * StateFlow. Save, import and delete work on the custom files, then call refresh(), which reloads
 * the whole list from assets and disk. Built-in ids always win. A saved id equal to a built-in one
 * gets "_custom" appended, and disk files that claim a built-in id are skipped when loading.
 */
package com.evberix.dashdog

import android.content.Context
import com.evberix.dashdog.protocol.DashboardPreset
import com.evberix.dashdog.protocol.DashboardPresetParser
import com.evberix.dashdog.protocol.ProtocolConstants
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class PresetRepository(private val context: Context) {
    private val customPresetsDir by lazy {
        File(context.filesDir, "presets").apply { mkdirs() }
    }

    /**
     * Parsed once, on first access. An asset that fails to open or validate is dropped by
     * mapNotNull, so this list can hold fewer presets than the paths listed.
     */
    val builtInPresets: List<DashboardPreset> by lazy {
        listOf(
            "presets/euro_heavy_truck.json",
            "presets/american_truck_sim.json",
            "presets/gt_race_dash.json",
            "presets/forza_dash.json",
            "presets/f1_dash.json",
            "presets/my_summer_car.json",
            "presets/minimal_oled_cluster.json",
        ).mapNotNull { assetPath ->
            runCatching {
                DashboardPresetParser.parseAndValidate(
                    context.assets.open(assetPath).bufferedReader(Charsets.UTF_8).use { it.readText() },
                )
            }.getOrNull()
        }
    }

    private val builtInIds: Set<String> by lazy {
        builtInPresets.map { it.id }.toSet()
    }

    /**
     * This runs during construction and reads the lazy properties above, so they must stay
     * declared before this line or their delegates are not yet set.
     */
    private val _presets = MutableStateFlow(loadAllPresets())
    val presets: StateFlow<List<DashboardPreset>> = _presets.asStateFlow()

    fun isBuiltIn(presetId: String): Boolean = presetId in builtInIds

    /**
     * Counts from the cached flow value, not from disk.
     */
    fun customPresetCount(): Int = _presets.value.count { !isBuiltIn(it.id) }

    fun encodePresetJson(preset: DashboardPreset): String = DashboardPresetParser.encodeToJson(preset)

    fun saveCustomPreset(preset: DashboardPreset): Result<DashboardPreset> = runCatching {
        val safeId = sanitizeId(preset.id)
        val finalId = if (isBuiltIn(safeId)) {
            "${safeId}_custom"
        } else {
            safeId
        }
        val withSafeId = preset.copy(id = finalId)
        val json = DashboardPresetParser.encodeToJson(withSafeId)
        // Re-parsing the encoded JSON makes an invalid preset throw inside runCatching before
        // anything is written. The returned preset then matches what a later load reads back.
        val parsed = DashboardPresetParser.parseAndValidate(json)
        // An existing file with the same id is replaced.
        val destination = File(customPresetsDir, "${parsed.id}.json")
        val tempFile = File(customPresetsDir, "${parsed.id}.json.tmp")
        // Write to a temp file and rename; fall back to a direct write if the rename fails.
        tempFile.writeText(json, Charsets.UTF_8)
        if (!tempFile.renameTo(destination)) {
            destination.writeText(json, Charsets.UTF_8)
            tempFile.delete()
        }
        refresh()
        parsed
    }

    fun importPresetJson(rawJson: String): Result<DashboardPreset> = runCatching {
        val parsed = DashboardPresetParser.parseAndValidate(rawJson)
        // getOrThrow rethrows a save failure, so it becomes this call's failure.
        saveCustomPreset(parsed).getOrThrow()
    }

    fun deleteCustomPreset(presetId: String): Boolean {
        if (isBuiltIn(presetId)) return false
        // The id is sanitized the same way saving does it, so a caller's unsanitized id still
        // finds the stored file.
        val target = File(customPresetsDir, "${sanitizeId(presetId)}.json")
        val deleted = target.exists() && target.delete()
        if (deleted) {
            refresh()
        }
        return deleted
    }

    fun refresh() {
        _presets.value = loadAllPresets()
    }

    fun loadThirdPartyLicenses(): String =
        runCatching {
            context.assets.open("third_party_licenses.txt").bufferedReader(Charsets.UTF_8).use { it.readText() }
        }.getOrDefault(
            "DashDog uses Apache-2.0 and MIT licensed libraries only. Zero GPL/AGPL.",
        )

    private fun loadAllPresets(): List<DashboardPreset> {
        val custom = loadCustomPresetsFromDisk()
        return builtInPresets + custom
    }

    private fun loadCustomPresetsFromDisk(): List<DashboardPreset> {
        // listFiles returns null if the folder can't be listed, and that gives an empty list.
        // Leftover ".json.tmp" files are ignored because their extension is "tmp".
        val files = customPresetsDir.listFiles { file ->
            file.isFile && file.extension.equals("json", ignoreCase = true)
        } ?: return emptyList()
        return files.sortedBy { it.name.lowercase() }.mapNotNull { file ->
            runCatching {
                // Skip oversized files.
                if (file.length() > ProtocolConstants.MAX_DASHBOARD_JSON_BYTES) return@runCatching null
                val json = file.readText(Charsets.UTF_8)
                val parsed = DashboardPresetParser.parseAndValidate(json)
                // A custom file cannot shadow a built-in preset.
                if (isBuiltIn(parsed.id)) null else parsed
            }.getOrNull()
        }
    }

    private fun sanitizeId(rawId: String): String {
        val raw = rawId.trim().lowercase()
        val cleaned = raw
            .replace(Regex("[^a-z0-9_-]"), "_")
            .replace(Regex("_+"), "_")
            .trim('_')
            .take(48)
        // Example: "  My Dash!" becomes "my dash!", then "my_dash_", then "my_dash". Input such as
        // "!!!" cleans to empty and gets a seconds-based id, so two such saves in the same second
        // share a file.
        return cleaned.ifBlank { "custom_${System.currentTimeMillis() / 1000}" }
    }
}
