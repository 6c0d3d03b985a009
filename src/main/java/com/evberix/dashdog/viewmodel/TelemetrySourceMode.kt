/*
 * Only LAN, USB_ADB and BLUETOOTH count as live for game-based preset switching.
 */
package com.evberix.dashdog.viewmodel

enum class TelemetrySourceMode { IDLE, DEMO_TRUCK, DEMO_GT3, LAN, USB_ADB, BLUETOOTH }
