/*
 * Serves as the process-wide holder for shared services: one coroutine scope plus a lazily built
 * telemetry store, demo simulator, LAN and Bluetooth transports, LAN discovery listener, preset
 * repository and billing manager. The simulator and both transports receive the same store and
 * scope. Only the billing manager is forced at startup; every other service is built on first
 * access.
 */
package com.evberix.dashdog

import android.app.Application
import com.evberix.dashdog.billing.BillingEntitlementManager
import com.evberix.dashdog.telemetry.DemoTelemetrySimulator
import com.evberix.dashdog.telemetry.TelemetryStore
import com.evberix.dashdog.transport.BluetoothRfcommTransport
import com.evberix.dashdog.transport.LanDiscoveryListener
import com.evberix.dashdog.transport.LanTelemetryTransport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class DashDogApplication : Application() {
    /**
     * With a SupervisorJob, one failing child coroutine does not cancel the others. Nothing here
     * cancels this scope.
     */
    val appScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Kotlin's lazy is synchronized by default, so concurrent first accesses still create a single
     * store.
     */
    val telemetryStore: TelemetryStore by lazy {
        TelemetryStore()
    }

    val demoSimulator: DemoTelemetrySimulator by lazy {
        DemoTelemetrySimulator(telemetryStore, appScope)
    }

    val lanTransport: LanTelemetryTransport by lazy {
        LanTelemetryTransport(telemetryStore, appScope, "1.0.0")
    }

    val bluetoothTransport: BluetoothRfcommTransport by lazy {
        BluetoothRfcommTransport(this, telemetryStore, appScope, "1.0.0")
    }

    val lanDiscovery: LanDiscoveryListener by lazy {
        LanDiscoveryListener(this, appScope)
    }

    val presetRepository: PresetRepository by lazy {
        PresetRepository(this)
    }

    val billingManager: BillingEntitlementManager by lazy {
        BillingEntitlementManager(this, appScope)
    }

    override fun onCreate() {
        super.onCreate()
        // Touching billingManager here constructs it at process start before initialize runs.
        billingManager.initialize()
    }
}
