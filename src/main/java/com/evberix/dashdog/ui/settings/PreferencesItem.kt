/*
 * Renders one lazy-list item of the settings screen: a section with four switches, then a label
 * and a row of three language chips. Every displayed value is read from a State passed in by the
 * caller, so reading .value here makes the section recompose when that state changes. Switch
 * changes go to setter objects built from the view model, and chip taps call onApplyLocale with a
 * fixed tag. Nothing here writes those states, so a switch or chip only changes once the caller's
 * state updates.
 */
package com.evberix.dashdog.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.evberix.dashdog.R
import com.evberix.dashdog.designsystem.DashDogPalette
import com.evberix.dashdog.designsystem.DashDogTheme
import com.evberix.dashdog.viewmodel.DashDogViewModel

/**
 * The preferences [SettingsSection] item of the settings list: the reduced
 * motion, OLED drift, auto-switch-by-game and imperial units toggles, followed
 * by the language chips.
 */
internal class PreferencesItem(
    private val viewModel: DashDogViewModel,
    private val palette: DashDogPalette,
    private val reducedMotion: State<Boolean>,
    private val oledDrift: State<Boolean>,
    private val autoSwitchByGame: State<Boolean>,
    private val useImperialUnits: State<Boolean>,
    private val onApplyLocale: (String) -> Unit,
    private val languageTag: State<String>,
) {
    /**
     * Declared as an operator extension on LazyItemScope, so inside a lazy list's item block the
     * instance can be called like a function, for example preferencesItem().
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        SettingsSection(title = stringResource(R.string.section_preferences)) {
            // remember keyed on viewModel keeps the same setter across recompositions, so
            // ToggleRow is not handed a new callback each time; a new one is made only when
            // viewModel changes.
            ToggleRow(
                label = stringResource(R.string.pref_reduced_motion),
                checked = reducedMotion.value,
                onCheckedChange = remember(viewModel) {
                    // The setter object is passed straight in as onCheckedChange, so it must fit
                    // the callback type that ToggleRow expects; ToggleRow hands it the new checked
                    // value.
                    ReducedMotionSetter(viewModel)
                },
            )
            // Each pair of switches is separated by 8dp.
            Spacer(modifier = Modifier.height(8.dp))
            ToggleRow(
                label = stringResource(R.string.pref_oled_drift),
                checked = oledDrift.value,
                onCheckedChange = remember(viewModel) {
                    // Built the same way as the reduced-motion setter, so it keeps one instance
                    // per viewModel.
                    OledBurnInDriftSetter(viewModel)
                },
            )
            Spacer(modifier = Modifier.height(8.dp))
            ToggleRow(
                label = stringResource(R.string.pref_auto_switch_preset),
                checked = autoSwitchByGame.value,
                onCheckedChange = remember(viewModel) {
                    AutoSwitchPresetByGameSetter(viewModel)
                },
            )
            Spacer(modifier = Modifier.height(8.dp))
            ToggleRow(
                label = stringResource(R.string.setting_imperial_units),
                checked = useImperialUnits.value,
                onCheckedChange = remember(viewModel) {
                    UseImperialUnitsSetter(viewModel)
                },
            )
            // A 12dp gap, wider than the 8dp between switches, sets the language group apart from
            // the switches above.
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = stringResource(R.string.pref_language),
                style = DashDogTheme.typography.t5MicroLabel,
                color = palette.steelMuted,
            )
            Spacer(modifier = Modifier.height(8.dp))
            // weight(1f) on each chip splits the width left after the two 8dp gaps equally: a
            // 360dp row gives each chip (360 − 16) / 3 ≈ 114.7dp.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // A chip is selected only when languageTag equals its literal tag exactly. A
                // stored tag other than "system", "en" or "tr" leaves all three chips unselected.
                LangChip(
                    text = stringResource(R.string.lang_system),
                    selected = languageTag.value == "system",
                    onClick = remember(onApplyLocale) {
                        { onApplyLocale("system") }
                    },
                    modifier = Modifier.weight(1f),
                )
                // remember(onApplyLocale) keeps the same click lambda until the caller supplies a
                // different onApplyLocale.
                LangChip(
                    text = stringResource(R.string.lang_en),
                    selected = languageTag.value == "en",
                    onClick = remember(onApplyLocale) {
                        { onApplyLocale("en") }
                    },
                    modifier = Modifier.weight(1f),
                )
                // The tag passed on click is the same literal that the selected check compares
                // against, so a tap selects this chip once languageTag reports it back.
                LangChip(
                    text = stringResource(R.string.lang_tr),
                    selected = languageTag.value == "tr",
                    onClick = remember(onApplyLocale) {
                        { onApplyLocale("tr") }
                    },
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}
