/*
 * Holds the app's UI state as StateFlows, seeded from SharedPreferences and from
 * DashDogApplication's repository, billing, discovery and transports, and turns UI calls into
 * changes on those singletons. The source mode decides which link is live: every demo switch,
 * connect and disconnect first tears down the current source through stopActiveSource, which finds
 * the transport from the old mode, and only then sets the new mode. Preset changes go through
 * keepingActivePreset, so the selection follows the active preset's id when the list is re-sorted.
 * Session metadata and pushed presets are collected from init for as long as viewModelScope lives.
 */
package com.evberix.dashdog.viewmodel

import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.evberix.dashdog.DashDogApplication
import com.evberix.dashdog.protocol.ButtonCommandMessage
import com.evberix.dashdog.protocol.DashboardPreset
import com.evberix.dashdog.protocol.DashboardPresetParser
import com.evberix.dashdog.protocol.ProtocolConstants
import com.evberix.dashdog.telemetry.DemoProfile
import com.evberix.dashdog.telemetry.TelemetryStore
import com.evberix.dashdog.transport.BluetoothRfcommTransport
import com.evberix.dashdog.transport.BondedBluetoothDevice
import com.evberix.dashdog.transport.DiscoveredHost
import com.evberix.dashdog.transport.TelemetryTransport
import com.evberix.dashdog.transport.TransportEndpoint
import com.evberix.dashdog.transport.TransportState
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** Custom presets the free tier may keep; Pro has no limit. */
const val FREE_CUSTOM_PRESET_SLOTS = 3
/**
 * This is the failure's message text, not a key: importPresetFromJson compares the message against
 * it to choose the slot-limit banner.
 */
private const val FREE_SLOT_LIMIT = "FREE_SLOT_LIMIT"

/**
 * The app's one view model: preferences, preset selection and storage, the telemetry source
 * (demo or a transport), the connect form and pairing, over DashDogApplication's singletons.
 */
class DashDogViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cast fails with ClassCastException at construction if the process runs under any other
     * Application class.
     */
    private val app = application as DashDogApplication
    private val prefs = application.getSharedPreferences("dashdog_prefs", Context.MODE_PRIVATE)

    val telemetryStore: TelemetryStore = app.telemetryStore
    val sessionMeta = telemetryStore.sessionMeta
    val sessionStats = telemetryStore.sessionStats
    val trackGeometry = telemetryStore.trackGeometry
    val flagsFlow = telemetryStore.flagsFlow
    val entitlementState = app.billingManager.entitlement
    val presets: StateFlow<List<DashboardPreset>> = app.presetRepository.presets
    val discoveredHosts: StateFlow<List<DiscoveredHost>> = app.lanDiscovery.hosts
    /**
     * The licence text is loaded on first access and then kept for the view model's lifetime.
     */
    val thirdPartyLicenses: String by lazy { app.presetRepository.loadThirdPartyLicenses() }

    /**
     * These are internal so classes elsewhere in the module can write the selection directly; the
     * public StateFlow views are read-only.
     */
    internal val _activePresetIndex = MutableStateFlow(0)
    val activePresetIndex: StateFlow<Int> = _activePresetIndex
    internal val _activePageIndex = MutableStateFlow(0)
    val activePageIndex: StateFlow<Int> = _activePageIndex
    internal val _sourceMode = MutableStateFlow(TelemetrySourceMode.IDLE)
    val sourceMode: StateFlow<TelemetrySourceMode> = _sourceMode
    /**
     * Eagerly keeps the combined value current even with no collector, and Disconnected is served
     * until the three sources have each produced a value.
     */
    val transportState: StateFlow<TransportState> =
        combine(_sourceMode, app.lanTransport.state, app.bluetoothTransport.state) { mode, lan, bt ->
            selectTransportState(mode, lan, bt)
        }.stateIn(viewModelScope, SharingStarted.Eagerly, TransportState.Disconnected)

    /**
     * Each preference is read once here; afterwards the flow is the source of truth and every
     * setter writes both.
     */
    private val _reducedMotion = MutableStateFlow(prefs.getBoolean(KEY_REDUCED_MOTION, false))
    val reducedMotion: StateFlow<Boolean> = _reducedMotion
    private val _oledBurnInDrift = MutableStateFlow(prefs.getBoolean(KEY_OLED_DRIFT, false))
    val oledBurnInDrift: StateFlow<Boolean> = _oledBurnInDrift
    internal val _autoSwitchPresetByGame = MutableStateFlow(prefs.getBoolean(KEY_AUTO_SWITCH, false))
    val autoSwitchPresetByGame: StateFlow<Boolean> = _autoSwitchPresetByGame
    private val _useImperialUnits = MutableStateFlow(prefs.getBoolean(KEY_IMPERIAL, false))
    val useImperialUnits: StateFlow<Boolean> = _useImperialUnits
    private val _languageTag = MutableStateFlow(prefs.getString(KEY_LANGUAGE, "system") ?: "system")
    val languageTag: StateFlow<String> = _languageTag

    /**
     * The override is fixed at AUTO, so only the headlights flow decides night mode.
     */
    private val nightModeEffective = telemetryStore.headlightsActiveFlow
        .map { com.evberix.dashdog.viewmodel.isNightModeEffective(NightModeOverride.AUTO, it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    private val _presetPushNotice = MutableStateFlow<String?>(null)
    val presetPushNotice: StateFlow<String?> = _presetPushNotice
    private var presetPushNoticeJob: Job? = null
    internal var lastAutoSwitchedSim: String? = null

    private val _connectMethod = MutableStateFlow(ConnectMethod.WIFI_LAN)
    val connectMethod: StateFlow<ConnectMethod> = _connectMethod
    private val _hostInput = MutableStateFlow("")
    val hostInput: StateFlow<String> = _hostInput
    private val _tcpPortInput = MutableStateFlow(ProtocolConstants.DEFAULT_TCP_PORT.toString())
    val tcpPortInput: StateFlow<String> = _tcpPortInput
    private val _udpPortInput = MutableStateFlow(ProtocolConstants.DEFAULT_UDP_PORT.toString())
    val udpPortInput: StateFlow<String> = _udpPortInput
    private val _bondedBtDevices = MutableStateFlow<List<BondedBluetoothDevice>>(emptyList())
    val bondedBtDevices: StateFlow<List<BondedBluetoothDevice>> = _bondedBtDevices
    private val _hasBtPermission = MutableStateFlow(false)
    val hasBtPermission: StateFlow<Boolean> = _hasBtPermission

    private val _qrStatusMessage = MutableStateFlow<String?>(null)
    val qrStatusMessage: StateFlow<String?> = _qrStatusMessage

    /**
     * One buffered slot lets tryEmit succeed without suspending while a collector is busy; with no
     * collector the event is lost, since there is no replay.
     */
    private val _deepLinkRouteEvent = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val deepLinkRouteEvent: SharedFlow<String> = _deepLinkRouteEvent

    /**
     * The collectors run on viewModelScope and are cancelled when the view model is cleared.
     */
    init {
        refreshBluetoothState()
        viewModelScope.launch { telemetryStore.sessionMeta.collect(LiveGameAutoSwitchCollector(this@DashDogViewModel)) }
        viewModelScope.launch { app.lanTransport.incomingPresets.collect(PresetPushCollector(this@DashDogViewModel)) }
        viewModelScope.launch { app.bluetoothTransport.incomingPresets.collect(BluetoothPresetPushCollector(this@DashDogViewModel)) }
    }

    /** Night mode follows the headlights; the same flow is returned on every call. */
    fun isNightModeEffective(): StateFlow<Boolean> = nightModeEffective

    // ---- Preferences ----

    fun setReducedMotion(on: Boolean) = persist(_reducedMotion, KEY_REDUCED_MOTION, on)

    fun setOledBurnInDrift(on: Boolean) = persist(_oledBurnInDrift, KEY_OLED_DRIFT, on)

    fun setAutoSwitchPresetByGame(on: Boolean) = persist(_autoSwitchPresetByGame, KEY_AUTO_SWITCH, on)

    fun setUseImperialUnits(on: Boolean) = persist(_useImperialUnits, KEY_IMPERIAL, on)

    fun setLanguageTag(tag: String) {
        _languageTag.value = tag
        prefs.edit().putString(KEY_LANGUAGE, tag).apply()
    }

    /**
     * The flow changes at once, while apply() writes the preference in the background without
     * reporting errors.
     */
    private fun persist(flow: MutableStateFlow<Boolean>, key: String, on: Boolean) {
        flow.value = on
        prefs.edit().putBoolean(key, on).apply()
    }

    // ---- Presets ----

    fun isBuiltInPreset(id: String): Boolean = app.presetRepository.isBuiltIn(id)

    fun customPresetCount(): Int = app.presetRepository.customPresetCount()

    fun selectPresetIndex(index: Int) {
        // The upper bound is coerced to at least 0, so an empty list gives index 0; for example, 5
        // with three presets gives 2. The page resets because the new preset may have fewer pages.
        _activePresetIndex.value = index.coerceIn(0, (presets.value.size - 1).coerceAtLeast(0))
        _activePageIndex.value = 0
    }

    fun selectPresetById(id: String) {
        val index = presets.value.indexOfFirst { it.id == id }
        // An unknown id leaves the selection as it is.
        if (index >= 0) selectPresetIndex(index)
    }

    /** Next page of the active preset, wrapping to the first. */
    fun togglePage() {
        // A missing preset counts as one page, and coerceAtLeast(1) avoids a modulo by zero for a
        // preset with no pages; for example, on page 2 of 3, (2 + 1) % 3 returns to 0.
        val pageCount = presets.value.getOrNull(_activePresetIndex.value)?.pages?.size ?: 1
        _activePageIndex.value = (_activePageIndex.value + 1) % pageCount.coerceAtLeast(1)
    }

    /**
     * The sim ids "ac" and "acc" share one preset; any other id gives null.
     */
    internal fun mapSimToPresetId(sim: String): String? = when (sim) {
        "ets2" -> "euro_heavy_truck"
        "ats" -> "american_truck_sim"
        "ac", "acc" -> "gt_race_dash"
        "forza" -> "forza_dash"
        "f1" -> "f1_dash"
        "msc" -> "my_summer_car"
        else -> null
    }

    /**
     * This is the only place the free-tier limit is checked; savePresetDraft and every import
     * reach the repository through here.
     */
    fun saveCustomPreset(preset: DashboardPreset): Result<DashboardPreset> {
        // Overwriting an existing custom preset takes no new slot.
        val newSlot = presets.value.none { it.id == preset.id && !isBuiltInPreset(it.id) }
        // For example, a free user holding 3 custom presets fails on a fourth id but may still
        // re-save one of the 3; saving under a built-in id counts as a new slot.
        if (newSlot && !entitlementState.value.isProUnlocked && customPresetCount() >= FREE_CUSTOM_PRESET_SLOTS) {
            return Result.failure(IllegalStateException(FREE_SLOT_LIMIT))
        }
        // The returned Result comes straight from the repository, so its failures pass through
        // unchanged.
        return keepingActivePreset { app.presetRepository.saveCustomPreset(preset) }
    }

    /** Saves the editor's draft, under a new id when [preserveAsNew], and makes it active. */
    fun savePresetDraft(preset: DashboardPreset, preserveAsNew: Boolean): Result<DashboardPreset> =
        saveCustomPreset(if (preserveAsNew) preset.copy(id = "${preset.id}_${System.currentTimeMillis()}") else preset)
            .onSuccess { selectPresetById(it.id) }

    /**
     * The active preset is kept by id; if it was the one deleted, selection falls back to index 0.
     */
    fun deleteCustomPreset(id: String): Boolean = keepingActivePreset { app.presetRepository.deleteCustomPreset(id) }

    /**
     * Parse errors and a save failure both end as a failure Result: getOrThrow rethrows the save's
     * exception inside mapCatching. Activation happens only on success.
     */
    internal fun importAndActivatePresetJson(json: String, activate: Boolean): Result<DashboardPreset> =
        runCatching { DashboardPresetParser.parseAndValidate(json) }
            .mapCatching { saveCustomPreset(it).getOrThrow() }
            .onSuccess { if (activate) selectPresetById(it.id) }

    /** Imports and activates; returns the editor's banner text. */
    fun importPresetFromJson(raw: String): String =
        importAndActivatePresetJson(raw, true).fold(
            onSuccess = { "PresetEditor: imported '${it.name}'" },
            onFailure = {
                if (it.message == FREE_SLOT_LIMIT) "PresetEditor: import blocked by the free slot limit"
                else "PresetEditor: import failed: ${it.message}"
            },
        )

    /**
     * A null stream becomes a failure through error(), and use closes the reader along with the
     * stream. The preset is imported but not made active.
     */
    fun importPresetFromUri(uri: Uri): Result<DashboardPreset> =
        runCatching {
            val input = app.contentResolver.openInputStream(uri) ?: error("Cannot open $uri")
            input.bufferedReader(Charsets.UTF_8).use { it.readText() }
        }.mapCatching { importAndActivatePresetJson(it, false).getOrThrow() }

    /**
     * The writer is closed, and so flushed, by use; a failing write comes back as a failure
     * Result.
     */
    fun exportPresetToUri(preset: DashboardPreset, uri: Uri): Result<Unit> = runCatching {
        val output = app.contentResolver.openOutputStream(uri) ?: error("Cannot open $uri")
        output.bufferedWriter(Charsets.UTF_8).use { it.write(app.presetRepository.encodePresetJson(preset)) }
    }

    /** The preset list is re-sorted on change, so the active preset is found again by id; if gone, the first. */
    private fun <T> keepingActivePreset(change: () -> T): T {
        // This reads presets.value after change, so it sees the new order only if the repository
        // updates its flow before returning. A null activeId never matches, which leads to
        // selectPresetIndex(0).
        val activeId = presets.value.getOrNull(_activePresetIndex.value)?.id
        val result = change()
        val index = presets.value.indexOfFirst { it.id == activeId }
        if (index < 0) selectPresetIndex(0) else _activePresetIndex.value = index
        return result
    }

    internal fun showPresetPushNotice(name: String) {
        _presetPushNotice.value = name
        // The earlier timer is cancelled so that it cannot clear a newer name before that name's
        // full 4 s have passed.
        presetPushNoticeJob?.cancel()
        presetPushNoticeJob = viewModelScope.launch {
            delay(4_000L)
            _presetPushNotice.value = null
        }
    }

    // ---- Billing ----

    fun launchProPurchase(activity: Activity) = app.billingManager.launchProPurchase(activity)

    fun restorePurchases() = app.billingManager.restorePurchases()

    // ---- Telemetry source ----

    fun resetSessionStats() = telemetryStore.resetSessionStats()

    /** IDLE → DEMO_TRUCK → DEMO_GT3 → IDLE; from a live mode it starts the truck demo. */
    fun cycleDemoProfile() {
        // The next mode is chosen from the current one before anything is stopped.
        val next = when (_sourceMode.value) {
            TelemetrySourceMode.DEMO_TRUCK -> TelemetrySourceMode.DEMO_GT3
            TelemetrySourceMode.DEMO_GT3 -> TelemetrySourceMode.IDLE
            else -> TelemetrySourceMode.DEMO_TRUCK
        }
        // This must run while _sourceMode still holds the old mode, because activeTransport()
        // picks the transport to disconnect from it.
        stopActiveSource()
        when (next) {
            TelemetrySourceMode.DEMO_TRUCK -> app.demoSimulator.start(DemoProfile.TRUCK)
            TelemetrySourceMode.DEMO_GT3 -> app.demoSimulator.start(DemoProfile.GT3)
            else -> Unit
        }
        // The mode is set after the demo starts, so the demo is already producing data when
        // observers see the new mode.
        _sourceMode.value = next
    }

    /** In a demo the press (or pulse) toggles the simulated control; live modes send it to the PC. */
    fun sendButtonCommand(actionId: String, state: String, pulseMs: Int) {
        // A demo ignores "release", so each press and release pair toggles the control once.
        when (_sourceMode.value) {
            TelemetrySourceMode.DEMO_TRUCK, TelemetrySourceMode.DEMO_GT3 ->
                if (state != "release") app.demoSimulator.handleAction(actionId)
            else -> activeTransport()?.sendButtonCommand(
                ButtonCommandMessage(actionId = actionId, state = state, pulseMs = pulseMs),
            )
        }
    }

    fun shutdownRemotePcBridge() {
        activeTransport()?.sendShutdownBridge()
    }

    /**
     * IDLE and both demo modes give null, so button and shutdown commands are dropped there.
     */
    private fun activeTransport(): TelemetryTransport? = when (_sourceMode.value) {
        TelemetrySourceMode.LAN, TelemetrySourceMode.USB_ADB -> app.lanTransport
        TelemetrySourceMode.BLUETOOTH -> app.bluetoothTransport
        else -> null
    }

    /** Stops the demo and the active transport and clears their telemetry. */
    private fun stopActiveSource() {
        // The demo is stopped whatever the mode, and telemetry is cleared even when nothing was
        // running.
        app.demoSimulator.stop()
        activeTransport()?.disconnect()
        telemetryStore.clearTelemetry()
    }

    // ---- Connect ----

    fun setConnectMethod(method: ConnectMethod) {
        _connectMethod.value = method
    }

    fun updateHostInput(value: String) {
        _hostInput.value = value
    }

    fun updateTcpPortInput(value: String) {
        _tcpPortInput.value = value
    }

    fun updateUdpPortInput(value: String) {
        _udpPortInput.value = value
    }

    /** The emulator reaches its host computer's loopback, where the PC bridge runs, at 10.0.2.2. */
    fun applyEmulatorLoopbackPcBridgeShortcut() {
        _hostInput.value = "10.0.2.2"
        _tcpPortInput.value = ProtocolConstants.DEFAULT_TCP_PORT.toString()
        _udpPortInput.value = ProtocolConstants.DEFAULT_UDP_PORT.toString()
    }

    /**
     * The defaults are evaluated at call time from the form: port text that does not parse, such
     * as "abc", falls back to the protocol default, and the label defaults to the host.
     */
    fun connectLan(
        host: String = hostInput.value.trim(),
        tcpPort: Int = tcpPortInput.value.trim().toIntOrNull() ?: ProtocolConstants.DEFAULT_TCP_PORT,
        udpPort: Int = udpPortInput.value.trim().toIntOrNull() ?: ProtocolConstants.DEFAULT_UDP_PORT,
        label: String = host,
    ) {
        // An empty host field has nothing to connect to (the transport cannot even form its URL).
        if (host.isBlank()) return
        // Stopping before the mode changes matters here too: an open Bluetooth link is
        // disconnected before LAN is set.
        stopActiveSource()
        _sourceMode.value = TelemetrySourceMode.LAN
        app.lanTransport.connect(TransportEndpoint.Lan(host, tcpPort, udpPort, label = label))
    }

    /** USB through `adb reverse`: the bridge's port forwarded to 127.0.0.1:19840. */
    fun connectAdbLocal() {
        // The endpoint uses UsbAdb's defaults, so the form's host and ports play no part.
        stopActiveSource()
        _sourceMode.value = TelemetrySourceMode.USB_ADB
        app.lanTransport.connect(TransportEndpoint.UsbAdb())
    }

    fun connectBluetooth(device: BondedBluetoothDevice) {
        stopActiveSource()
        _sourceMode.value = TelemetrySourceMode.BLUETOOTH
        app.bluetoothTransport.connect(TransportEndpoint.Bluetooth(device.address, device.name))
    }

    /**
     * Afterwards no transport is active and the mode is IDLE, so commands are dropped until the
     * next connect.
     */
    fun disconnectActiveTransport() {
        stopActiveSource()
        _sourceMode.value = TelemetrySourceMode.IDLE
    }

    /**
     * This runs from init and can be called again, for example after the Bluetooth permission is
     * granted.
     */
    fun refreshBluetoothState() {
        _hasBtPermission.value = BluetoothRfcommTransport.hasConnectPermission(app)
        _bondedBtDevices.value = BluetoothRfcommTransport.getBondedDevices(app)
    }

    fun startLanDiscovery() {
        app.lanDiscovery.start()
    }

    fun stopLanDiscovery() {
        app.lanDiscovery.stop()
    }

    /**
     * Clearing the list and resetting the probe time makes the listener's loop send a probe on its
     * next pass, within about 500 ms.
     */
    fun discoverHosts() {
        app.lanDiscovery.rescan()
    }

    // ---- Pairing ----

    /**
     * Accepts `dashdog://pair?host=<ip>&tcp=<port>&udp=<port>&name=<label>` (ports and name
     * optional): fills the form, connects over LAN and routes to the cockpit. False for anything
     * else.
     */
    fun handleIncomingPairingPayload(raw: String): Boolean {
        // Surrounding whitespace is trimmed before parsing; the scheme and host must then be
        // exactly "dashdog" and "pair".
        val uri = Uri.parse(raw.trim())
        if (uri.scheme != "dashdog" || uri.host != "pair") return false
        val host = uri.getQueryParameter("host")?.trim()
        if (host.isNullOrEmpty()) return false
        // A port that is missing or not a number falls back to the protocol default.
        val tcpPort = uri.getQueryParameter("tcp")?.toIntOrNull() ?: ProtocolConstants.DEFAULT_TCP_PORT
        val udpPort = uri.getQueryParameter("udp")?.toIntOrNull() ?: ProtocolConstants.DEFAULT_UDP_PORT
        // The form is filled so the connect screen shows the values that were used.
        _hostInput.value = host
        _tcpPortInput.value = tcpPort.toString()
        _udpPortInput.value = udpPort.toString()
        connectLan(host, tcpPort, udpPort, uri.getQueryParameter("name") ?: host)
        // The route event goes out even if connectLan returned early, and it is lost when nothing
        // is collecting.
        _deepLinkRouteEvent.tryEmit("cockpit")
        return true
    }

    fun setQrStatusMessage(message: String?) {
        _qrStatusMessage.value = message
    }

    /**
     * These keys live in the "dashdog_prefs" file opened above.
     */
    private companion object {
        const val KEY_REDUCED_MOTION = "reduced_motion"
        const val KEY_OLED_DRIFT = "oled_burn_in_drift"
        const val KEY_AUTO_SWITCH = "auto_switch_preset_by_game"
        const val KEY_IMPERIAL = "use_imperial_units"
        const val KEY_LANGUAGE = "language_tag"
    }
}
