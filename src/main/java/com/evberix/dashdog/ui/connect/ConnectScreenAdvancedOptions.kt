/*
 * A collapsible card for a lazy list, with a header row that shows or hides the advanced
 * connection options. The class holds the caller's state handles, and its invoke extension draws
 * the card. Tapping the header flips the shared showAdvanced flag. That one flag drives both the
 * arrow glyph and the animated section below it. The connection values are read from their State
 * objects during composition and passed on as plain values.
 */
package com.evberix.dashdog.ui.connect

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.evberix.dashdog.R
import com.evberix.dashdog.designsystem.DashDogPalette
import com.evberix.dashdog.designsystem.DashDogTheme
import com.evberix.dashdog.designsystem.cockpitModuleChrome
import com.evberix.dashdog.transport.BondedBluetoothDevice
import com.evberix.dashdog.viewmodel.ConnectMethod
import com.evberix.dashdog.viewmodel.DashDogViewModel

/**
 * Takes State handles rather than plain values, so that reading .value inside invoke ties
 * recomposition to those states. showAdvanced is the only mutable one, because the header writes
 * it. It belongs to the caller, so the expanded state lasts as long as the caller keeps that
 * object.
 */
internal class ConnectScreenAdvancedOptions(
                private val palette: DashDogPalette,
                private val showAdvanced: MutableState<Boolean>,
                private val viewModel: DashDogViewModel,
                private val btPermLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
                private val connectMethod: State<ConnectMethod>,
                private val hostInput: State<String>,
                private val tcpPortInput: State<String>,
                private val udpPortInput: State<String>,
                private val hasBtPermission: State<Boolean>,
                private val bondedBtDevices: State<List<BondedBluetoothDevice>>,
) {
  /**
   * Declared as an operator extension on LazyItemScope, so it can only be called where a
   * LazyItemScope receiver is in scope, such as inside a lazy list item block.
   */
  @Composable
  operator fun LazyItemScope.invoke() {
                        // cockpitModuleChrome is applied before padding, so the 14dp inset falls
                        // inside the chrome rather than around it.
                        Column(
                                modifier = Modifier
                                        .fillMaxWidth()
                                        .cockpitModuleChrome(palette.carbonChassis, 8.dp)
                                        .padding(14.dp),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start,
                        ) {
                                // Header row toggles the collapsible advanced section
                                Row(
                                        modifier = Modifier
                                                .fillMaxWidth()
                                                .clickable { showAdvanced.value = !showAdvanced.value }
                                                .padding(vertical = 4.dp),
                                        horizontalArrangement = Arrangement.SpaceBetween,
                                        verticalAlignment = Alignment.CenterVertically,
                                ) {
                                        // The label is uppercased at runtime, so the string
                                        // resource can be stored in any case.
                                        Text(
                                                stringResource(R.string.advanced_options_toggle).uppercase(),
                                                color = palette.steelMuted,
                                                style = DashDogTheme.typography.t5MicroLabel,
                                        )
                                        // Shows an up glyph when the section is expanded and a
                                        // down glyph when it is collapsed. It reads the same flag
                                        // as AnimatedVisibility, so the two always agree.
                                        Text(
                                                if (showAdvanced.value) "▴" else "▾",
                                                color = palette.telemetryAmber,
                                                style = DashDogTheme.typography.t4ControlTitle,
                                        )
                                }
                                // When showAdvanced becomes false, the content is removed from
                                // composition once its exit animation ends. It does not stay laid
                                // out while hidden.
                                AnimatedVisibility(visible = showAdvanced.value) {
                                        // Each State is unwrapped here, so the nested content gets
                                        // plain values. A change to any of them recomposes this
                                        // block while the section is visible.
                                        ConnectScreenAnimatedContent(
                                                palette = palette,
                                                model = viewModel,
                                                btPermLauncher = btPermLauncher,
                                                connectMethod = connectMethod.value,
                                                hostInput = hostInput.value,
                                                tcpPortInput = tcpPortInput.value,
                                                udpPortInput = udpPortInput.value,
                                                hasBtPermission = hasBtPermission.value,
                                                bondedBtDevices = bondedBtDevices.value,
                                        )
                                }
                        }
  }
}
