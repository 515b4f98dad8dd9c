/*
 * Exposes Bluetooth state to a lifecycle owner's UI as ViewState LiveData and forwards enable
 * requests to a use case. Status results travel from the status use case's result LiveData through
 * handleBluetoothStatusResult into _bluetoothStatus. On ON_CREATE the source is re-attached, the
 * listener use case is started and, if no status is held yet, a fetch is requested. On ON_DESTROY
 * the source is detached and the use case's observers are cleared, so a later ON_CREATE must
 * re-attach.
 */
package com.melvavik.payment_ui_sdk.presentation.bluetooth

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.viewModelScope
import com.melvavik.ono.common.bluetooth.listeners.BluetoothStatus
import com.melvavik.payment_ui_sdk.presentation.ViewState
import com.melvavik.payment_ui_sdk.presentation.binding.bluetooth.BluetoothStatusBinding
import com.melvavik.payment_ui_sdk.presentation.common.BaseViewModel
import com.melvavik.shared.data.result.DataResult
import com.melvavik.shared.domain.bluetooth.EnableBluetoothUseCase
import com.melvavik.shared.domain.bluetooth.GetBluetoothStatusUseCase
import com.melvavik.shared.domain.bluetooth.IsBluetoothEnabledUseCase
import com.melvavik.shared.domain.bluetooth.StartBluetoothListenerUseCase
import kotlinx.coroutines.launch

class BluetoothViewModel(
        private val startBluetoothListenerUseCase: StartBluetoothListenerUseCase,
        private val getBluetoothStatusUseCase: GetBluetoothStatusUseCase,
        private val isBluetoothEnabledUseCase: IsBluetoothEnabledUseCase,
        private val enableBluetoothUseCase: EnableBluetoothUseCase,
) : BaseViewModel(), LifecycleObserver {

    private val _bluetoothEnabled = MutableLiveData<ViewState<Boolean>>()

    /**
     * Kept as a field so the same instance can be removed and re-added to _bluetoothStatus.
     */
    private val bluetoothStatusResult: MutableLiveData<DataResult<BluetoothStatus>> = getBluetoothStatusUseCase.observeResult()

    init {
        // addSource forwards results only while _bluetoothStatus itself has an active observer.
        _bluetoothStatus.addSource(bluetoothStatusResult) {
            handleBluetoothStatusResult(it)
        }
    }

    /**
     * Clears all the observers.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private fun clearObservers() {
        _bluetoothStatus.removeSource(bluetoothStatusResult)
        getBluetoothStatusUseCase.clearObservers()
    }

    /**
     * Starts the bluetooth listeners when the lifecycle owner is created.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    private fun startListeners() {
        // Removing first matters because addSource throws if the same source is added again with a
        // different observer, and this lambda differs from the one in init.
        _bluetoothStatus.removeSource(bluetoothStatusResult)
        _bluetoothStatus.addSource(bluetoothStatusResult) {
            handleBluetoothStatusResult(it)
        }
        // Runs in viewModelScope, so it is cancelled when the view model is cleared, not when the
        // owner is destroyed.
        viewModelScope.launch { startBluetoothListenerUseCase.executeNow(Unit) }
    }


    fun bluetoothEnabled(): LiveData<ViewState<Boolean>> {
        return _bluetoothEnabled
    }

    /**
     * Enables the bluetooth.
     */
    fun enableBluetooth() {
        // The use case's result is not used here.
        viewModelScope.launch {
            enableBluetoothUseCase.executeNow(Unit)
        }
    }

    /**
     * Returns _bluetoothStatus live data.
     */
    val bluetoothStatus: LiveData<ViewState<BluetoothStatusBinding>>
        get() = _bluetoothStatus

    /**
     * Returns the bluetooth status data value.
     */
    val bluetoothStatusValue: BluetoothStatusBinding?
        get() = bluetoothStatus.value?.data

    /**
     * Checks once whether bluetooth is enabled and posts the result.
     */
    fun isBluetoothEnabled() {
        // Once any value is set, later calls do nothing, even if Bluetooth has since been
        // switched.
        if (_bluetoothEnabled.value == null) {
            viewModelScope.launch {
                // Both values use postValue, so an observer may see only SUCCESS if the two posts
                // land before the main thread runs.
                _bluetoothEnabled.postValue(ViewState(ViewState.Status.LOADING))
                _bluetoothEnabled.postValue(ViewState(ViewState.Status.SUCCESS, isBluetoothEnabledUseCase.executeNow(Unit).data))
            }
        }
    }

    /**
     * Fetches the bluetooth status when the lifecycle owner is created, unless it is already known.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun getBluetoothStatus() {
        // Any held ViewState, whatever its status, skips the fetch on a later ON_CREATE.
        if (bluetoothStatus.value == null) {
            viewModelScope.launch {
                getBluetoothStatusUseCase.execute(Unit)
            }
        }
    }


}
