/*
 * Forwards the repository's Bluetooth status LiveData into the mediator result, passing on
 * success, loading and failed values. execute stores the source it attached, and clearObservers
 * uses that reference to detach the source and reset the result.
 */
package com.melvavik.shared.domain.bluetooth

import androidx.lifecycle.LiveData

import com.melvavik.ono.common.bluetooth.listeners.BluetoothStatus
import com.melvavik.shared.data.BluetoothRepository
import com.melvavik.shared.data.result.DataResult
import com.melvavik.shared.data.result.failed
import com.melvavik.shared.data.result.isLoading
import com.melvavik.shared.data.result.succeeded
import com.melvavik.shared.domain.common.MediatorUseCase

class GetBluetoothStatusUseCase(
    private val repository: BluetoothRepository
) : MediatorUseCase<Unit, BluetoothStatus>() {

    @JvmField
    var dataResult: LiveData<DataResult<BluetoothStatus>>? = null

    override fun execute(parameters: Unit) {
        val bluetoothStatus = repository.getBluetoothStatus()
        result.addSource(bluetoothStatus) {
            if (it.succeeded) {
                result.value = it
            }

            if (it.isLoading) {
                result.value = it
            }

            if (it.failed) {
                result.value = it
            }
        }
        // Kept so that clearObservers can remove this exact source from result.
        dataResult = bluetoothStatus
    }

    override fun clearObservers() {
        dataResult?.let {
            result.removeSource(it)
            // Replaces the last forwarded status with a default DataResult, so observers do not
            // keep seeing the old one.
            result.value = DataResult()
        }
    }
}
