package com.evberix.dashdog.viewmodel

import kotlinx.coroutines.flow.FlowCollector

// Imports and activates pushed preset JSON; shows a notice on success.
internal class BluetoothPresetPushCollector(private val viewModel: DashDogViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // On failure nothing is shown; only a successful import raises the notice.
        viewModel.importAndActivatePresetJson(value, true)
            .onSuccess { viewModel.showPresetPushNotice(it.name) }
    }
}
