/*
 * Holds a bonded Bluetooth device's name and address, compared by value.
 */
package com.evberix.dashdog.transport

data class BondedBluetoothDevice(
    val name: String,
    val address: String,
)
