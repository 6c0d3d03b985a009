package com.evberix.dashdog.viewmodel

import kotlinx.coroutines.flow.FlowCollector

// Imports and activates pushed preset JSON; shows a notice on success.
internal class PresetPushCollector(private val viewModel: DashDogViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Failed imports are dropped here; the notice appears only on success.
        viewModel.importAndActivatePresetJson(value, true)
            .onSuccess { viewModel.showPresetPushNotice(it.name) }
    }
}
