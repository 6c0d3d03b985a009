package com.evberix.dashdog.ui.connect

import com.evberix.dashdog.viewmodel.DashDogViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-argument reference bound to the receiver's startLanDiscovery. Function0<Any?>, because Kotlin
 * reads FunctionReferenceImpl's raw Java KFunction supertype as Function<Any?>.
 */
internal class StartLanDiscoveryReference(
    receiver: Any?,
) : FunctionReferenceImpl(
        0,
        receiver,
        DashDogViewModel::class.java,
        "startLanDiscovery",
        "startLanDiscovery()V",
        0,
    ),
    Function0<Any?> {
    /**
     * Throws ClassCastException unless the receiver is a DashDogViewModel.
     */
    override operator fun invoke() {
        (receiver as DashDogViewModel).startLanDiscovery()
    }
}
