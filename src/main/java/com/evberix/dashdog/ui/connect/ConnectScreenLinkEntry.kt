/*
 * Offers two quick-pairing routes: a button that opens the Google Play services code scanner, and
 * a text field with an apply button for a pasted link. Both routes trim the text and pass it to
 * viewModel.handleIncomingPairingPayload first. A true result clears the status message, and a
 * false one sets an error message through setQrStatusMessage. Only the scan route also accepts a
 * plain host address, which it writes to the host input before calling connectLan. The
 * qrStatusMessage state passed in is read at the end of Content, so whatever message the view
 * model holds shows below the controls.
 */
package com.evberix.dashdog.ui.connect

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.evberix.dashdog.R
import com.evberix.dashdog.designsystem.CockpitIcons
import com.evberix.dashdog.designsystem.DashDogPalette
import com.evberix.dashdog.designsystem.DashDogTactileButton
import com.evberix.dashdog.designsystem.DashDogTheme
import com.evberix.dashdog.designsystem.TactileButtonVariant
import com.evberix.dashdog.viewmodel.DashDogViewModel
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning

/**
 * QR scan and link-paste shortcuts for quick pairing.
 */
internal class ConnectScreenLinkEntry(
    private val palette: DashDogPalette,
    private val context: Context,
    private val scope: LazyItemScope,
    private val viewModel: DashDogViewModel,
    private val qrStatusMessage: State<String?>
) {
    @Composable
    fun Content() {
        Text(
            text = stringResource(id = R.string.qr_quick_hint),
            color = palette.steelMuted,
            style = DashDogTheme.typography.bodyCopy
        )
        Spacer(modifier = Modifier.height(10.dp))
        DashDogTactileButton(
            text = stringResource(id = R.string.btn_scan_qr),
            onClick = {
                val qrUnavailable = context.getString(R.string.qr_scan_unavailable)
                val qrInvalid = context.getString(R.string.qr_invalid_payload)
                runCatching {
                    // The two messages are fetched with context.getString before the scan starts
                    // because the listeners run outside composition, where stringResource cannot
                    // be called. runCatching only catches exceptions thrown while getClient or
                    // startScan runs. Failures that happen later in the scan task reach
                    // addOnFailureListener instead, and both paths set the same unavailable
                    // message.
                    GmsBarcodeScanning.getClient(context).startScan()
                        .addOnSuccessListener { barcode: Barcode ->
                            val raw = barcode.rawValue?.trim()
                            // A missing or blank value, such as "   " trimming to "", is ignored
                            // and leaves the current status message unchanged.
                            if (!raw.isNullOrBlank()) {
                                // The pairing parser gets the first chance, so a string that is
                                // both a valid payload and a plausible host is handled as a
                                // payload.
                                val parsed = viewModel.handleIncomingPairingPayload(raw)
                                if (parsed) {
                                    viewModel.setQrStatusMessage(null)
                                } else if (isPlausibleHostAddress(raw)) {
                                    // Plain host address: fill the host field and connect directly
                                    viewModel.updateHostInput(raw)
                                    // The same trimmed string both fills the host field and starts
                                    // the LAN connection.
                                    viewModel.connectLan(raw)
                                    viewModel.setQrStatusMessage(null)
                                } else {
                                    // Reached only when the text is neither a pairing payload nor
                                    // a plausible host address.
                                    viewModel.setQrStatusMessage(qrInvalid)
                                }
                            }
                        }
                        .addOnFailureListener {
                            viewModel.setQrStatusMessage(qrUnavailable)
                        }
                }.onFailure {
                    viewModel.setQrStatusMessage(qrUnavailable)
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = 52.dp),
            variant = TactileButtonVariant.PrimaryAmber,
            leadingIcon = CockpitIcons.qrScanner
        )
        Spacer(modifier = Modifier.height(10.dp))
        // Because this uses remember rather than saved state, the text survives recomposition but
        // resets to empty whenever this content leaves composition, for example when its lazy item
        // is disposed.
        var pasteLinkInput by remember { mutableStateOf("") }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            OutlinedTextField(
                value = pasteLinkInput,
                onValueChange = { pasteLinkInput = it },
                modifier = Modifier.weight(1f),
                textStyle = DashDogTheme.typography.bodyCopy.copy(color = palette.iceWhite),
                placeholder = {
                    ConnectScreenPlaceholderText(palette = palette).Content()
                },
                singleLine = true,
                colors = fieldColors()
            )
            // Unlike the scan route, the paste route has no host-address fallback. Blank input
            // does nothing. The field is cleared only on success, so rejected text stays in place
            // for the user to correct.
            DashDogTactileButton(
                text = stringResource(id = R.string.btn_apply_link),
                onClick = {
                    val value = pasteLinkInput.trim()
                    if (value.isNotBlank()) {
                        val parsed = viewModel.handleIncomingPairingPayload(value)
                        if (parsed) {
                            pasteLinkInput = ""
                            viewModel.setQrStatusMessage(null)
                        } else {
                            viewModel.setQrStatusMessage(context.getString(R.string.qr_invalid_payload))
                        }
                    }
                },
                variant = TactileButtonVariant.SurfaceSteel
            )
        }
        // Reading value during composition means Content recomposes whenever the message changes.
        // A null message removes both the spacer and the text.
        val statusMessage = qrStatusMessage.value
        if (statusMessage != null) {
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = statusMessage,
                color = palette.telemetryAmber,
                style = DashDogTheme.typography.bodyCopy
            )
        }
    }
}
