/*
 * Tracks Bluetooth state by listening to OnoSDKBluetooth and publishing each reported status
 * through one LiveData that holds a status result and the last known BluetoothStatus. SDK updates
 * reach bluetoothStatusUpdated only after setBluetoothRepoListener registers this object.
 * enableBluetooth posts Loading and asks the SDK to switch Bluetooth on, and the later callback
 * replaces that with an updated or error result. isBluetoothEnabled reads the cached state and
 * falls back to the platform adapter, or on an emulator assumes it is on.
 */
package com.melvavik.shared.data_ono

import android.bluetooth.BluetoothAdapter
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.melvavik.ono.common.bluetooth.OnoSDKBluetooth
import com.melvavik.ono.common.bluetooth.enums.BluetoothState
import com.melvavik.ono.common.bluetooth.listeners.BluetoothListener
import com.melvavik.ono.common.bluetooth.listeners.BluetoothStatus
import com.melvavik.shared.data.BluetoothRepository
import com.melvavik.shared.data.result.DataResult
import com.melvavik.shared.data.result.StatusResult
import com.melvavik.shared.extensions.TAG
import com.melvavik.shared.utils.EmulatorUtil
import timber.log.Timber

class BluetoothRepositoryImpl : BluetoothRepository, BluetoothListener {

    private val bluetoothStatus by lazy { MutableLiveData<DataResult<BluetoothStatus>>() }

    override fun enableBluetooth() {
        Timber.tag(TAG()).i("attempting to enable Bluetooth")
        // The previous status is kept as data, so observers still see it while Loading is shown.
        val bluetoothStatus = this.bluetoothStatus.value?.data
        this.bluetoothStatus.postValue(
            DataResult(
                StatusResult.Loading(),
                bluetoothStatus
            )
        )
        OnoSDKBluetooth.enableBluetooth()
    }

    /**
     * Uses setValue, so this callback must arrive on the main thread. Any state other than
     * STATE_ON is published as an error, with the raw status kept as data.
     */
    override fun bluetoothStatusUpdated(bluetoothStatus: BluetoothStatus) {
        Timber.tag(TAG()).i("OnoSDK> bluetoothStatusUpdated [${bluetoothStatus.state.name}]")
        val enabled = bluetoothStatus.state == BluetoothState.STATE_ON
        if (enabled) {
            this.bluetoothStatus.value = DataResult(
                StatusResult.BluetoothStatusUpdated(enabled),
                bluetoothStatus
            )
        } else {
            this.bluetoothStatus.value = DataResult(
                StatusResult.BluetoothStatusError("Bluetooth is not enabled"),
                bluetoothStatus
            )
        }
    }

    override fun getBluetoothStatus():LiveData<DataResult<BluetoothStatus>> {
        Timber.tag(TAG()).i("getting Bluetooth Status")
        // Re-wraps the existing data as Success, replacing any Loading or error status. When
        // nothing has been reported yet, the value stays null.
        this.bluetoothStatus.value?.let {bluetoothStatus ->
            this.bluetoothStatus.value = DataResult(
                StatusResult.Success(),
                bluetoothStatus.data
            )
        }
        return this.bluetoothStatus
    }

    override fun setBluetoothRepoListener() {
        Timber.tag(TAG()).i("initialising Bluetooth listener")
        OnoSDKBluetooth.setListener(this)
    }

    override fun isBluetoothEnabled(): Boolean {
        Timber.tag(TAG()).i("getting the current Bluetooth enabled state")
        var isBluetoothEnabled = false
        // The let block yields Unit, which is never null, so the fallback lambda runs only when no
        // status has been recorded yet.
        bluetoothStatus.value?.let { bluetoothStatus ->
            isBluetoothEnabled = bluetoothStatus.data?.state == BluetoothState.STATE_ON
        } ?: {
            // On an emulator it requests enabling and reports true without waiting for the SDK
            // callback.
            isBluetoothEnabled = if (EmulatorUtil.isEmulator) {
                enableBluetooth()
                true
            } else {
                // getDefaultAdapter is null on devices without Bluetooth, which gives false.
                val adapter = BluetoothAdapter.getDefaultAdapter()
                adapter?.isEnabled == true
            }
        }()
        return isBluetoothEnabled
    }
}
