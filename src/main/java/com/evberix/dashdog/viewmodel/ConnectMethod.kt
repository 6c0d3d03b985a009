/*
 * Lists three connection choices: WIFI_LAN, USB_ADB and BLUETOOTH.
 */
package com.evberix.dashdog.viewmodel

enum class ConnectMethod { WIFI_LAN, USB_ADB, BLUETOOTH }
