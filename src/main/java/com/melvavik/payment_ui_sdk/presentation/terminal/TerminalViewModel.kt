/*
 * Drives terminal discovery, pairing, connection and reader allocation for the terminal screens by
 * running use cases in coroutines on viewModelScope. As a lifecycle observer, on ON_CREATE it
 * starts the terminal listener, requests the connected terminal and feeds two use-case result
 * streams into view-state LiveData; on ON_DESTROY it detaches them. Search results pass through
 * handleListResult, which converts each Terminal to a TerminalBinding and marks it allocated when
 * its serial number matches a cached reader. The allocation flags therefore depend on
 * getAllocatedReaders filling that cache first. One-shot checks for a paired device, the last
 * connected device and auto allocation each publish into their own LiveData, exposed through
 * getter functions.
 */
package com.melvavik.payment_ui_sdk.presentation.terminal

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.viewModelScope

import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.payment_ui_sdk.presentation.ViewState
import com.melvavik.payment_ui_sdk.presentation.binding.terminal.TerminalBinding
import com.melvavik.payment_ui_sdk.presentation.binding.terminal.TerminalConverter
import com.melvavik.payment_ui_sdk.presentation.common.BaseViewModel
import com.melvavik.payment_ui_sdk.screens.error.data.ErrorBinding
import com.melvavik.payment_ui_sdk.screens.error.data.ErrorType
import com.melvavik.payment_ui_sdk.screens.error.data.TerminalErrorType
import com.melvavik.payment_ui_sdk.screens.terminal.data.TerminalType
import com.melvavik.shared.data.api.reader.Reader
import com.melvavik.shared.data.params.AllocateParams
import com.melvavik.shared.data.result.DataResult
import com.melvavik.shared.data.result.failed
import com.melvavik.shared.data.result.isLoading
import com.melvavik.shared.data.result.succeeded
import com.melvavik.shared.data.terminal.ConnectedTerminalInfo
import com.melvavik.shared.data.terminal.params.ConnectParam
import com.melvavik.shared.domain.core.RefreshStateUseCase
import com.melvavik.shared.domain.reader.AutoAllocateReaderUseCase
import com.melvavik.shared.domain.reader.GetAllocatedReadersUseCase
import com.melvavik.shared.domain.terminal.ClearLastConnectedTerminalUseCase
import com.melvavik.shared.domain.terminal.ClearTerminalStateUseCase
import com.melvavik.shared.domain.terminal.ConnectToTerminalUseCase
import com.melvavik.shared.domain.terminal.GetConnectedTerminalUseCase
import com.melvavik.shared.domain.terminal.GetLastConnectedTerminalUseCase
import com.melvavik.shared.domain.terminal.HasPairedTerminalsUseCase
import com.melvavik.shared.domain.terminal.PairToTerminalUseCase
import com.melvavik.shared.domain.terminal.SaveLastConnectedTerminalUseCase
import com.melvavik.shared.domain.terminal.SearchTerminalsUseCase
import com.melvavik.shared.domain.terminal.StartTerminalListenerUseCase
import com.melvavik.shared.domain.terminal.StopTerminalListenerUseCase
import com.melvavik.shared.domain.terminal.StopTerminalSearchUseCase

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Every collaborator arrives as a use case through the constructor, and each public action
 * launches on viewModelScope, so pending work is cancelled when the view model is cleared.
 */
class TerminalViewModel(
    private val startTerminalListenerUseCase: StartTerminalListenerUseCase,
    private val stopTerminalListenerUseCase: StopTerminalListenerUseCase,
    private val getConnectedTerminalUseCase: GetConnectedTerminalUseCase,
    private val searchTerminalsUseCase: SearchTerminalsUseCase,
    private val stopTerminalSearchUseCase: StopTerminalSearchUseCase,
    private val connectToTerminalUseCase: ConnectToTerminalUseCase,
    private val pairToTerminalUseCase: PairToTerminalUseCase,
    private val saveConnectedTerminalUseCase: SaveLastConnectedTerminalUseCase,
    private val getAllocatedReadersUseCase: GetAllocatedReadersUseCase,
    private val clearTerminalStateUseCase: ClearTerminalStateUseCase,
    private val hasPairedDeviceUseCase: HasPairedTerminalsUseCase,
    private val getLastConnectedTerminalUseCase: GetLastConnectedTerminalUseCase,
    private val clearLastConnectedTerminalUseCase: ClearLastConnectedTerminalUseCase,
    private val autoAllocateReaderUseCase: AutoAllocateReaderUseCase,
    private val refreshStatesUseCase: RefreshStateUseCase
) : BaseViewModel(), LifecycleObserver {

    /**
     * Starts as null, and searchForTerminals resets it to null before every new search.
     */
    private val _selectedTerminal = MutableLiveData<TerminalBinding?>(null)
    /**
     * Exposed as MutableLiveData, so callers outside this class can also write the selection.
     */
    val selectedTerminal: MutableLiveData<TerminalBinding?> get() = _selectedTerminal

    /**
     * Holds the readers allocated to this device and is replaced as a whole by
     * getAllocatedReaders. A copy-on-write list lets the IO-dispatched refresh and the list
     * mapping read and write it concurrently without ConcurrentModificationException.
     */
    private val allocatedReaders: MutableList<Reader> = CopyOnWriteArrayList()

    /**
     * Stays null until the first checkForPairedDevice call, which uses that null as its run-once
     * guard.
     */
    private val pairedDevice = MutableLiveData<ViewState<Boolean>>()
    private val lastConnectedDevice = MutableLiveData<ViewState<ConnectedTerminalInfo>>()
    private val autoAllocateTerminal = MutableLiveData<ViewState<Boolean>>()

    /**
     * Reset to false on every ON_CREATE by getConnectedTerminal; nothing else in this class sets
     * it.
     */
    var connectionAttempted = false
    var terminalType: TerminalType = TerminalType.GO
    var hasTerminalError = false
    var fromTerminalTypeSelection: TerminalType? = null
    var fromSavedTerminal = false

    /**
     * Fed by terminalListResult while attached, and also written directly by getAllocatedReaders
     * to refresh the allocation flags.
     */
    private val _terminalList = MediatorLiveData<ViewState<List<TerminalBinding>>>()

    /**
     * Both result streams are obtained once at construction, so the same LiveData instances are
     * added and removed as sources across lifecycle events.
     */
    private val selectedTerminalResult = getConnectedTerminalUseCase.observeResult()
    private val terminalListResult = searchTerminalsUseCase.observeResult()

    val terminal: LiveData<ViewState<TerminalBinding>> get() = _terminal


    val terminalList: LiveData<ViewState<List<TerminalBinding>>> get() = _terminalList

    /**
     * Null while no terminal state has arrived, or when the latest state carries no data.
     */
    val terminalValue: TerminalBinding? get() = terminal.value?.data


    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    private fun addSources() {
        // The mediators re-map every use-case result into view state. These sources are added on
        // every ON_CREATE, and ON_DESTROY detaches them.
        _terminal.addSource(selectedTerminalResult) { handleTerminalResult(it) }
        _terminalList.addSource(terminalListResult) { handleListResult(it) }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private fun clearObservers() {
        // Detaches both result streams before calling clearObservers on the two use cases that
        // produce them.
        _terminal.removeSource(selectedTerminalResult)
        _terminalList.removeSource(terminalListResult)

        searchTerminalsUseCase.clearObservers()
        getConnectedTerminalUseCase.clearObservers()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    private fun getConnectedTerminal() {
        connectionAttempted = false
        // Skips the request when a terminal state is already present, so recreating the owner does
        // not query the connected terminal again.
        if (terminal.value == null) viewModelScope.launch {
            getConnectedTerminalUseCase.execute(Unit)
        }
    }

    /**
     * Chooses the status in the order succeeded, loading, error: a loading result that carries
     * data yields LOADING with the mapped list. Null data gives a state with a null list.
     */
    private fun handleListResult(dataResult: DataResult<List<Terminal>>) {
        _terminalList.value = ViewState(
            if (dataResult.succeeded) ViewState.Status.SUCCESS
            else if (dataResult.isLoading) ViewState.Status.LOADING
            else ViewState.Status.ERROR,
            dataResult.data?.map {
                TerminalConverter.fromData(it).apply {
                    // A terminal counts as allocated when any cached reader shares its serial
                    // number; with n terminals and m readers this makes up to n×m comparisons.
                    isAllocated = allocatedReaders.find { allocatedReader -> allocatedReader.serialNumber == it.serialNumber } != null
                }
            }
        )
        _terminalList.postValue(_terminalList.value)
    }

    private fun searchForTerminals() {
        // The selection is cleared first, and clearObservers is called on the search use case
        // before each execute.
        _selectedTerminal.postValue(null)
        viewModelScope.launch {
            searchTerminalsUseCase.clearObservers()
            searchTerminalsUseCase.execute(Unit)

        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    private fun startListeners() {
        viewModelScope.launch {
            // executeNow runs before clearTerminalState in the same coroutine, so the clear
            // request is launched only after the listener start has returned.
            startTerminalListenerUseCase.executeNow(Unit)
            clearTerminalState()
        }
    }

    /**
     * Allocation uses serialNumber, deviceUUID and hardwareType; address and manufacturer are used
     * only to connect after allocation returns true. A success with true posts SUCCESS and
     * connects. A success with false or null data posts an ALLOCATION error, and so does a
     * failure. A thrown exception posts the same error with its message. A result that neither
     * succeeded nor failed posts nothing after LOADING.
     */
    fun autoAllocateReader(
        deviceUUID: String,
        hardwareType: String,
        serialNumber: String,
        address: String,
        manufacturer: String
    ) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                // postValue is needed because this block runs on an IO thread, not the main
                // thread.
                autoAllocateTerminal.postValue(ViewState(ViewState.Status.LOADING))
                try {

                    withContext(Dispatchers.IO) {
                        val result = autoAllocateReaderUseCase.executeNow(
                            AllocateParams(serialNumber, deviceUUID, hardwareType)
                        )
                        if (result.succeeded) {
                            if (result.data == true) {
                                autoAllocateTerminal.postValue(
                                    ViewState(
                                        ViewState.Status.SUCCESS,
                                        result.data
                                    )
                                )
                                // connectToTerminal launches its own coroutine, so this returns
                                // without waiting for the connection.
                                connectToTerminal(
                                    address = address,
                                    manufacturer = manufacturer
                                )
                            } else {
                                autoAllocateTerminal.postValue(
                                    ViewState(
                                        ViewState.Status.ERROR,
                                        error = ErrorBinding().apply {
                                            type =
                                                ErrorType.TerminalError(TerminalErrorType.ALLOCATION)
                                        }
                                    )
                                )
                            }
                        } else if (result.failed) {
                            autoAllocateTerminal.postValue(
                                ViewState(
                                    ViewState.Status.ERROR,
                                    error = ErrorBinding().apply {
                                        type = ErrorType.TerminalError(TerminalErrorType.ALLOCATION)
                                    }
                                )
                            )
                        }
                    }
                } catch (e: Exception) {
                    autoAllocateTerminal.postValue(
                        ViewState(
                            ViewState.Status.ERROR,
                            error = ErrorBinding().apply {
                                type = ErrorType.TerminalError(TerminalErrorType.ALLOCATION)
                                // Keeps the exception message so the error screen can show it
                                // alongside the ALLOCATION type.
                                error = e.message
                            }
                        )
                    )
                }
            }
        }
    }

    /**
     * Exposes the allocation state as read-only LiveData.
     */
    fun autoAllocateTerminal(): LiveData<ViewState<Boolean>> = autoAllocateTerminal

    fun checkForLastConnectedDevice() {
        viewModelScope.launch {
            // Always posts SUCCESS, even when the use case returns no data, in which case
            // observers get SUCCESS with null data.
            lastConnectedDevice.postValue(
                ViewState(
                    ViewState.Status.SUCCESS,
                    getLastConnectedTerminalUseCase.executeNow(Unit).data
                )
            )
        }
    }

    fun checkForPairedDevice() {
        // Runs once per view model: after the first call the LiveData is no longer null, so later
        // calls do nothing. The two back-to-back postValue calls may be coalesced, so observers
        // might see only the SUCCESS state.
        if (pairedDevice.value == null)
            viewModelScope.launch {
                pairedDevice.postValue(ViewState(ViewState.Status.LOADING))
                pairedDevice.postValue(
                    ViewState(
                        ViewState.Status.SUCCESS,
                        hasPairedDeviceUseCase.executeNow(Unit).data
                    )
                )
            }
    }

    fun clearTerminalState() {
        viewModelScope.launch {
            clearTerminalStateUseCase.executeNow(Unit)
        }
    }

    fun connectToTerminal(address: String, manufacturer: String) {
        viewModelScope.launch {
            // The result of executeNow is discarded here.
            connectToTerminalUseCase.executeNow(ConnectParam(address, manufacturer))
        }
    }

    /**
     * When the use case returns readers, the cache is replaced, a new search starts, and a
     * non-empty list already shown is re-posted with recomputed flags. Null data only starts the
     * search. Example: readers with serials A and B against a list [A, C] mark A allocated and C
     * not.
     */
    fun getAllocatedReaders() {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                getAllocatedReadersUseCase.executeNow(Unit).data?.also {
                    // Clear, then add, so the cache holds exactly the latest result and no stale
                    // readers.
                    allocatedReaders.clear()
                    allocatedReaders.addAll(it)

                    searchForTerminals()

                    _terminalList.value?.data?.let { terminalList ->
                        if (terminalList.isNotEmpty()) {
                            _terminalList.postValue(
                                ViewState(
                                    ViewState.Status.SUCCESS,
                                    terminalList.map { terminal ->
                                        terminal.apply {
                                            // The bindings are changed in place via apply, so the
                                            // same objects are re-posted with updated flags.
                                            isAllocated =
                                                allocatedReaders.find { allocatedReader -> allocatedReader.serialNumber == terminal.serialNumber } != null
                                        }
                                    }
                                )
                            )
                            _terminalList.postValue(_terminalList.value)
                        }
                    }
                }
                    ?: searchForTerminals()
            }
        }
    }

    /**
     * Exposes the last connected device state as read-only LiveData.
     */
    fun lastConnectedDevice(): LiveData<ViewState<ConnectedTerminalInfo>> = lastConnectedDevice

    fun pairToTerminal(address: String, manufacturer: String) {
        viewModelScope.launch {
            // Pairing uses the same ConnectParam shape as connecting, and its result is discarded
            // here.
            pairToTerminalUseCase.executeNow(ConnectParam(address, manufacturer))
        }
    }

    /**
     * Exposes the paired-device check as read-only LiveData.
     */
    fun pairedDevice(): LiveData<ViewState<Boolean>> = pairedDevice

    fun refreshState() {
        viewModelScope.launch {
            refreshStatesUseCase.executeNow(Unit)
        }
    }

    fun saveCurrentTerminal(terminal: TerminalBinding) {
        viewModelScope.launch {
            // isAllocated is computed from the reader cache at the moment of saving, so it is
            // false if getAllocatedReaders has not yet filled the cache.
            saveConnectedTerminalUseCase.executeNow(
                ConnectedTerminalInfo(
                    address = terminal.address,
                    manufacturer = terminal.manufacturer,
                    terminalType = terminal.type?.name,
                    isAllocated = allocatedReaders.find { allocatedReader -> allocatedReader.serialNumber == terminal.serialNumber } != null
                )
            )
        }
    }

    fun stopListener() {
        viewModelScope.launch {
            stopTerminalListenerUseCase.executeNow(Unit)
        }
    }

    fun stopTerminalSearchListener() {
        viewModelScope.launch {
            // Stops the search first, then calls clearObservers on the search use case within the
            // same coroutine.
            stopTerminalSearchUseCase.executeNow(Unit)
            searchTerminalsUseCase.clearObservers()
        }
    }
}
