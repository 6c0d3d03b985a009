/*
 * Exposes the view model's imperial-units setter as a Boolean callback that forwards each value
 * unchanged.
 */
package com.evberix.dashdog.ui.settings

import com.evberix.dashdog.viewmodel.DashDogViewModel

internal class UseImperialUnitsSetter(
    private val viewModel: DashDogViewModel,
) : (Boolean) -> Unit {
    override fun invoke(imperial: Boolean) { viewModel.setUseImperialUnits(imperial) }
}
