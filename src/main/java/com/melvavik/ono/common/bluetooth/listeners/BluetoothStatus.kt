/*
 * Snapshot sent to listeners: adapter state plus whether a search is in progress.
 */
package com.melvavik.ono.common.bluetooth.listeners

import com.melvavik.ono.common.bluetooth.enums.BluetoothState

data class BluetoothStatus(
    val state: BluetoothState,
    val isSearching: Boolean,
)
