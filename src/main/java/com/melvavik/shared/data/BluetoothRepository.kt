package com.melvavik.shared.data

import androidx.lifecycle.LiveData
import com.melvavik.ono.common.bluetooth.listeners.BluetoothStatus
import com.melvavik.shared.data.result.DataResult

interface BluetoothRepository {
	fun setBluetoothRepoListener()
	/**
	 * The DataResult's status is nullable; observers must check it.
	 */
	fun getBluetoothStatus(): LiveData<DataResult<BluetoothStatus>>
	fun isBluetoothEnabled(): Boolean
	fun enableBluetooth()
}
