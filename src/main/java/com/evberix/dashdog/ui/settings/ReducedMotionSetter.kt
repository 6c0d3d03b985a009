/*
 * Exposes the view model's reduced-motion setter as a Boolean callback that forwards each value
 * unchanged.
 */
package com.evberix.dashdog.ui.settings

import com.evberix.dashdog.viewmodel.DashDogViewModel

internal class ReducedMotionSetter(
    private val viewModel: DashDogViewModel,
) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) { viewModel.setReducedMotion(on) }
}
