/*
 * Builds the settings and about screen as one lazy column of card sections over a black backdrop,
 * with an optional licenses overlay on top. Each setting is collected from a view-model flow, so a
 * change made anywhere recomposes the screen. The screen owns two pieces of local state: the
 * overlay flag and the import/export status message. It passes these to the section items as
 * MutableState objects so they can write them. File import and export go through document
 * launchers registered here, and their results come back as status messages. The internal row,
 * chip and section helpers at the bottom are shared building blocks.
 */
package com.evberix.dashdog.ui.settings

import android.app.Activity
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evberix.dashdog.R
import com.evberix.dashdog.billing.EntitlementState
import com.evberix.dashdog.designsystem.CockpitIcons
import com.evberix.dashdog.designsystem.DashDogPalette
import com.evberix.dashdog.designsystem.DashDogTheme
import com.evberix.dashdog.designsystem.DashDogTactileButton
import com.evberix.dashdog.designsystem.DashDogTactileIconButton
import com.evberix.dashdog.designsystem.TactileButtonVariant
import com.evberix.dashdog.designsystem.cockpitModuleChrome
import com.evberix.dashdog.protocol.DashboardPreset
import com.evberix.dashdog.viewmodel.DashDogViewModel

/**
 * Root composable: onBack is wired only to the header's back button, and onApplyLocale is handed
 * through to the display section.
 */
@Composable
fun SettingsAndAboutScreen(
    viewModel: DashDogViewModel,
    onApplyLocale: (String) -> Unit,
    onBack: () -> Unit
) {
    val palette = DashDogTheme.palette
    val context = LocalContext.current
    // Null when the context is not an Activity; the account section takes a nullable Activity and
    // receives this value as it is.
    val activity = context as? Activity

    val entitlementState by viewModel.entitlementState.collectAsState()
    val presets by viewModel.presets.collectAsState()
    val activePresetIndex by viewModel.activePresetIndex.collectAsState()
    val reducedMotion by viewModel.reducedMotion.collectAsState()
    val oledBurnInDrift by viewModel.oledBurnInDrift.collectAsState()
    val autoSwitchPresetByGame by viewModel.autoSwitchPresetByGame.collectAsState()
    val useImperialUnits by viewModel.useImperialUnits.collectAsState()
    val languageTag by viewModel.languageTag.collectAsState()

    // The MutableState object is kept alongside the delegated variable because the about section
    // must write the flag. Passing only the Boolean value would give it nothing to set.
    val licensesModalState = remember { mutableStateOf(false) }
    var showLicensesModal by licensesModalState
    // First is the message text and second marks success; null means no message is set.
    val ioStatusMessageState = remember { mutableStateOf<Pair<String, Boolean>?>(null) } // Text, isSuccess
    var ioStatusMessage by ioStatusMessageState

    // Falls back to the first preset when the index is out of range, e.g. index 3 with two
    // presets. An empty list gives null, and the export callback then does nothing.
    val activePreset = presets.getOrNull(activePresetIndex) ?: presets.firstOrNull()
    // Only presets the view model does not report as built-in are listed as custom layouts.
    val customPresets = presets.filter { !viewModel.isBuiltInPreset(it.id) }

    // SAF Launchers
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            // The uri is null when the user cancels the picker, and then no status is set.
            // Otherwise the view model returns a Result that decides the message.
            val result = viewModel.importPresetFromUri(uri)
            if (result.isSuccess) {
                // On success the message names the imported preset.
                ioStatusMessage = context.getString(R.string.msg_import_success, result.getOrNull()!!.name) to true
            } else {
                val err = result.exceptionOrNull()?.message
                // The "FREE_SLOT_LIMIT" exception message is mapped to its own localized text. Any
                // other failure shows its message in the generic template, or "Invalid JSON" when
                // the exception has none.
                ioStatusMessage = if (err == "FREE_SLOT_LIMIT") {
                    context.getString(R.string.editor_free_slot_limit) to false
                } else {
                    context.getString(R.string.msg_import_failed, err ?: "Invalid JSON") to false
                }
            }
        }
    }

    // The launcher asks the user to create a JSON document. Its launch input is the suggested file
    // name, and the chosen uri is passed back here.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        val preset = activePreset
        // Export needs both a chosen uri and an active preset; a cancelled picker or an empty
        // preset list leaves the status unchanged.
        if (uri != null && preset != null) {
            val result = viewModel.exportPresetToUri(preset, uri)
            if (result.isSuccess) {
                ioStatusMessage = context.getString(R.string.msg_export_success) to true
            } else {
                // "Write error" stands in when the failure carries no message.
                ioStatusMessage = context.getString(R.string.msg_export_failed, result.exceptionOrNull()?.message ?: "Write error") to false
            }
        }
    }

    // The safe-drawing insets are turned into padding, so the list can scroll edge to edge while
    // its content stays clear of system bars and cutouts.
    val safePadding = WindowInsets.safeDrawing.asPaddingValues()

    Box(
        modifier = Modifier.fillMaxSize().background(palette.oledBlack),
        contentAlignment = Alignment.TopStart
    ) {
        // The content padding is the insets plus 16dp on each side, 12dp on top and 24dp at the
        // bottom. The 12dp spacing between sections comes from the arrangement.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = safePadding.calculateLeftPadding(LayoutDirection.Ltr) + 16.dp,
                top = safePadding.calculateTopPadding() + 12.dp,
                end = safePadding.calculateRightPadding(LayoutDirection.Ltr) + 16.dp,
                bottom = safePadding.calculateBottomPadding() + 24.dp
            ),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Header
            item {
                SettingsHeader(palette, onBack)
            }

            // Account & Premium Section
            item {
                // Receives the entitlement value and the possibly null activity.
                AccountSection(palette, entitlementState, activity, viewModel)
            }

            // Display & Language Section
            item {
                DisplaySection(
                    viewModel = viewModel,
                    palette = palette,
                    reducedMotion = reducedMotion,
                    oledBurnInDrift = oledBurnInDrift,
                    autoSwitchPresetByGame = autoSwitchPresetByGame,
                    useImperialUnits = useImperialUnits,
                    onApplyLocale = onApplyLocale,
                    currentLangTag = languageTag
                )
            }

            // Data & Interop Section
            item {
                DataSection(
                    palette = palette,
                    customPresets = customPresets,
                    importLauncher = importLauncher,
                    activePreset = activePreset,
                    exportLauncher = exportLauncher,
                    ioStatusMessage = ioStatusMessageState,
                    viewModel = viewModel
                )
            }

            // About Section
            item {
                // The section's button only sets the flag that shows the licenses overlay. Closing
                // is handled by the overlay itself.
                AboutSection(palette, showLicensesModal = licensesModalState)
            }
        }

        // Open-source licenses modal
        if (showLicensesModal) {
            // The scrim covers the whole screen and closes the overlay on tap. Because clickable
            // comes before both paddings, the inset and 20dp margins are tappable too.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xC7000000))
                    .clickable { showLicensesModal = false }
                    .padding(safePadding)
                    .padding(20.dp),
                contentAlignment = Alignment.Center
            ) {
                // The licenses panel fills the space left inside the scrim's padding.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .cockpitModuleChrome(palette.carbonChassis, radius = 10.dp)
                        .clickable(enabled = false) {}
                        .padding(16.dp)
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = stringResource(R.string.licenses_title),
                            color = palette.telemetryAmber,
                            style = DashDogTheme.typography.t4ControlTitle
                        )
                        // The OK button clears the same flag that a tap on the scrim clears.
                        DashDogTactileButton("OK", { showLicensesModal = false }, Modifier, TactileButtonVariant.PrimaryAmber, true)
                    }
                    Spacer(modifier = Modifier.height(10.dp))
                    // weight(1f) gives the license text the height left under the title row. Long
                    // text then scrolls inside that area instead of pushing the panel past the
                    // screen.
                    Text(
                        text = viewModel.thirdPartyLicenses,
                        color = palette.iceWhite,
                        style = DashDogTheme.typography.bodyCopy.copy(fontSize = 11.sp, fontFamily = FontFamily.Monospace),
                        modifier = Modifier
                            .weight(1f)
                            .verticalScroll(rememberScrollState())
                    )
                }
            }
        }
    }
}

/**
 * Header row holding the back button and the screen title.
 */
@Composable
private fun SettingsHeader(palette: DashDogPalette, onBack: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        DashDogTactileIconButton(
            icon = CockpitIcons.arrowBack,
            contentDescription = stringResource(R.string.btn_open_cockpit),
            onClick = onBack
        )
        Spacer(modifier = Modifier.width(12.dp))
        Text(
            text = stringResource(R.string.settings_title),
            color = palette.iceWhite,
            style = DashDogTheme.typography.t3SecondaryTelemetry
        )
    }
}

@Composable
private fun LazyItemScope.AccountSection(palette: DashDogPalette, entitlement: EntitlementState, activity: Activity?, viewModel: DashDogViewModel) {
    // The entitlement is wrapped with rememberUpdatedState, so the item reads the latest value
    // through a State. What EntitlementSectionItem returns is then invoked with this item scope.
    EntitlementSectionItem(palette, rememberUpdatedState(entitlement), activity, viewModel)(this)
}

@Composable
private fun LazyItemScope.DisplaySection(
    viewModel: DashDogViewModel,
    palette: DashDogPalette,
    reducedMotion: Boolean,
    oledBurnInDrift: Boolean,
    autoSwitchPresetByGame: Boolean,
    useImperialUnits: Boolean,
    onApplyLocale: (String) -> Unit,
    currentLangTag: String
) {
    // Each preference and the language tag are passed as updated State objects in the same way, so
    // the item reads current values. The onApplyLocale callback is passed through unchanged.
    PreferencesItem(
        viewModel,
        palette,
        rememberUpdatedState(reducedMotion),
        rememberUpdatedState(oledBurnInDrift),
        rememberUpdatedState(autoSwitchPresetByGame),
        rememberUpdatedState(useImperialUnits),
        onApplyLocale,
        rememberUpdatedState(currentLangTag)
    ).run { invoke() }
}

@Composable
private fun LazyItemScope.DataSection(
    palette: DashDogPalette,
    customPresets: List<DashboardPreset>,
    importLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    activePreset: DashboardPreset?,
    exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    ioStatusMessage: MutableState<Pair<String, Boolean>?>,
    viewModel: DashDogViewModel
) {
    // The item gets both launchers and the status State, so it can open the document pickers and
    // read or overwrite the status message that the launcher callbacks also set.
    CustomLayoutsItem(palette, customPresets, importLauncher, activePreset, exportLauncher, ioStatusMessage, viewModel)(this)
}

@Composable
private fun LazyItemScope.AboutSection(palette: DashDogPalette, showLicensesModal: MutableState<Boolean>) {
    // The item gets the overlay flag itself; setting it to true makes the root screen draw the
    // licenses overlay.
    AboutItem(palette, showLicensesModal)(this)
}

/**
 * Card container shared by the sections. The title is uppercased with Kotlin's locale-invariant
 * uppercase(), so locale-specific case rules do not apply.
 */
@Composable
internal fun SettingsSection(title: String, content: @Composable () -> Unit) {
    val palette = DashDogTheme.palette
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .cockpitModuleChrome(palette.carbonChassis, radius = 10.dp)
            .padding(14.dp)
    ) {
        Text(
            text = title.uppercase(),
            color = palette.steelMuted,
            style = DashDogTheme.typography.t5MicroLabel
        )
        Spacer(modifier = Modifier.height(8.dp))
        content()
    }
}

@Composable
internal fun ToggleRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    val palette = DashDogTheme.palette
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 48.dp)
            .clickable { onCheckedChange(!checked) },
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The label takes the width the Switch leaves, so long text wraps instead of pushing the
        // Switch out.
        Text(
            text = label,
            color = palette.iceWhite,
            style = DashDogTheme.typography.t4ControlTitle,
            modifier = Modifier.weight(1f).padding(end = 12.dp)
        )
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = SwitchDefaults.colors(
                checkedThumbColor = palette.oledBlack,
                checkedTrackColor = palette.shiftEmerald,
                uncheckedThumbColor = palette.steelMuted,
                uncheckedTrackColor = palette.panelSurface
            )
        )
    }
}

@Composable
internal fun LangChip(text: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val palette = DashDogTheme.palette
    DashDogTactileButton(
        text = text,
        onClick = onClick,
        modifier = modifier,
        variant = if (selected) TactileButtonVariant.PrimaryAmber else TactileButtonVariant.SurfaceSteel,
        highlightBorderColor = if (selected) palette.telemetryAmber else null
    )
}
