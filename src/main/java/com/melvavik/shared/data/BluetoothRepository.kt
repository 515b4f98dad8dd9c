package com.melvavik.shared.data

import androidx.lifecycle.LiveData
import com.melvavik.ono.common.bluetooth.listeners.BluetoothStatus
import com.melvavik.shared.data.result.DataResult

interface BluetoothRepository {
	fun setBluetoothRepoListener()
	/**
	 * The DataResult and its status are both nullable; observers must check each.
	 */
	fun getBluetoothStatus(): LiveData<DataResult<BluetoothStatus?>?>
	fun isBluetoothEnabled(): Boolean
	fun enableBluetooth()
}
