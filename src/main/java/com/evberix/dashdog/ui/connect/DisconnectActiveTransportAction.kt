/*
 * Turns the view model's disconnect call into a no-argument function value that can be passed as a
 * callback.
 */
package com.evberix.dashdog.ui.connect

import com.evberix.dashdog.viewmodel.DashDogViewModel

internal class DisconnectActiveTransportAction(
    private val viewModel: DashDogViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.disconnectActiveTransport()
    }
}
