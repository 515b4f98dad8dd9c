/*
 * Adapts the payment SDK's terminal discovery, connection, firmware update and tip callbacks into
 * two LiveData streams for the UI. terminalList carries search results, while selectedTerminal
 * carries everything about the terminal being connected, paired or used; each value pairs a
 * StatusResult with the last known data. Request methods post a Loading state that keeps the
 * previous data and then call the SDK. The SDK reports back through the TerminalListener
 * callbacks, which only reach this object after setTerminalRepoListener(true). hasPairedDevice and
 * getConnectedTerminal read the cached selectedTerminal value rather than querying the SDK.
 */
package com.melvavik.shared.data_ono

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.melvavik.ono.common.OnoSDK
import com.melvavik.ono.common.localisation.Localise
import com.melvavik.ono.common.modules.terminal.TerminalListener
import com.melvavik.ono.common.modules.terminal.enums.Manufacturer
import com.melvavik.ono.common.modules.terminal.models.AvailableUpdate
import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.shared.data.TerminalRepository
import com.melvavik.shared.data.result.DataResult
import com.melvavik.shared.data.result.StatusResult
import com.melvavik.shared.data.terminal.connectedStates
import com.melvavik.shared.data.terminal.disconnectedStates
import com.melvavik.shared.extensions.TAG
import timber.log.Timber

class TerminalRepositoryImpl : TerminalRepository, TerminalListener {

    /**
     * Search results stream, holding a plain list of found terminals; the SDK's map keys are
     * dropped in foundTerminalsUpdated.
     */
    private val terminalList = MutableLiveData<DataResult<List<Terminal>>>()
    /**
     * Shared by the connect, pair, update and tip callbacks, so a later event overwrites the
     * status of an earlier one while usually keeping the same Terminal as data.
     */
    private val selectedTerminal = MutableLiveData<DataResult<Terminal>>()

    companion object {
        private const val TAG = "TerminalRepositoryImpl>"
    }

    /**
     * connectToTerminal
     * Attempts to connect to a terminal
     *
     */
    override fun connectToTerminal(address: String, manufacturer: String) {
        Timber.tag(TAG).i("attempting to connect to terminal with address: [$address]")
        // Posted so the call can come from any thread; the last known terminal stays attached
        // while loading.
        selectedTerminal.postValue(
            DataResult(
                StatusResult.Loading(),
                selectedTerminal.value?.data
            )
        )

        // Manufacturer.valueOf throws IllegalArgumentException if the string is not exactly the
        // name of an enum constant; the Loading state has then already been posted and no SDK call
        // is made.
        OnoSDK.connectTerminal(address, Manufacturer.valueOf(manufacturer))
    }

    override fun disconnectFromTerminal() {
        Timber.tag(TAG).i("disconnecting from any connected terminal")
        OnoSDK.disconnectTerminal()
    }

    /**
     * pairToTerminal
     * Attempts to pair to a terminal
     *
     */
    override fun pairToTerminal(address: String, manufacturer: String) {
        Timber.tag(TAG)
            .i("attempting to pair to terminal with address: [$address]")
        selectedTerminal.postValue(
            DataResult(
                StatusResult.Loading(),
                selectedTerminal.value?.data
            )
        )

        // The same manufacturer name rule as in connectToTerminal applies here.
        OnoSDK.pairTerminal(address, Manufacturer.valueOf(manufacturer))
    }

    /**
     * searchTerminals
     * Starts a search for available terminals.
     *
     * @return LiveData that is populated with a DataResult object depending on the status of the search
     */
    override fun searchTerminals(): LiveData<DataResult<List<Terminal>>> {
        Timber.tag(TAG).i("starting terminal search")
        terminalList.postValue(
            DataResult(
                StatusResult.Loading(),
                terminalList.value?.data?.toList() ?: listOf()
            )
        )
        // Both SDK calls run in this order right after the Loading post; results arrive later
        // through foundTerminalsUpdated.
        OnoSDK.run {
            searchForTerminals()
            updateAllListenersWithCurrentState()
        }

        return terminalList
    }

    override fun stopSearch() {
        Timber.tag(TAG).i("stop terminal search")
        OnoSDK.stopSearchingForTerminals()
    }

    /**
     * setTerminalRepoListener
     * Sets or clears this class as the terminal listener for the Ono SDK.
     *
     */
    override fun setTerminalRepoListener(startListener: Boolean) {
        // The reset happens both when enabling and when clearing the listener, so the next
        // observer doesn't see a previous session's terminal.
        selectedTerminal.value = null
        if (startListener) {
            Timber.tag(TAG).i("initialising terminal listener")
            OnoSDK.setTerminalListener(this)
        } else {
            Timber.tag(TAG).i("clearing terminal listener")
            OnoSDK.setTerminalListener(null)
        }
    }

    /**
     * TerminalListener attached callbacks
     */

    /**
     * startingConnectionErrorOccurred
     * An error occurred during connection starting.
     *
     * @param errorMessage  details regarding the error
     */
    override fun startingConnectionErrorOccurred(errorMessage: String) {
        Timber.tag(TAG).i("OnoSDK> startingConnectionErrorOccurred $errorMessage")
        selectedTerminal.postValue(
            DataResult(
                StatusResult.ConnectionErrorOccurred(errorMessage),
                selectedTerminal.value?.data
            )
        )
    }

    override fun terminalWithAddressNotFound(address: String) {
        Timber.tag(TAG).i("OnoSDK> terminalWithAddressNotFound")
        selectedTerminal.postValue(
            DataResult(
                StatusResult.TerminalAddressNotFound("Terminal with address [$address]" +
                        " could not be found"),
                selectedTerminal.value?.data
            )
        )
    }

    /**
     * updateConnectingToAnyAvailableTerminal
     * Called when a transaction has been set to connect to the first
     * present available terminal.
     *
     */
    override fun updateConnectingToAnyAvailableTerminal(connecting: Boolean) {
        Timber.tag(TAG)
            .i("OnoSDK> updateConnectingToAnyAvailableTerminal")

        selectedTerminal.postValue(
            DataResult(
                StatusResult.UpdateConnectingToAvailableTerminal(),
                selectedTerminal.value?.data
            )
        )
    }

    /**
     * foundTerminalsUpdated
     * Called each time the map of found terminals is updated.
     *
     */
    override fun foundTerminalsUpdated(foundTerminals: Map<String, Terminal>) {
        Timber.tag(TAG).i("OnoSDK> foundTerminalsUpdated [${foundTerminals.size}]")
        // Each update replaces the whole list, and the list follows the map's iteration order.
        terminalList.value = DataResult(StatusResult.FoundTerminalsUpdated(), foundTerminals.values.toList())
    }

    override fun currentTerminalUpdated(terminal: Terminal?) {
        Timber.tag(TAG)
            .i("OnoSDK> currentTerminalUpdated ${terminal?.state?.name} -> ${terminal?.statusMessage}")
        // A null terminal leaves the stream unchanged.
        terminal?.run {
            // An error is reported only when the terminal has a non-blank connectionError and its
            // state is one of the disconnected states; otherwise the update is a normal
            // TerminalUpdated carrying the serial number.
            if (!connectionError.isNullOrBlank() && terminal.state.disconnectedStates()) {
                selectedTerminal.value =
                    DataResult(
                        if (terminal.terminalInfo?.forceUpgradeCheck == true) {
                            StatusResult.UpdateError(
                                terminal.connectionError ?: Localise.string(
                                    "paymentsSdk_terminal_update_error",
                                    "Terminal update error occurred"
                                )
                            )
                        } else {
                            StatusResult.ConnectionErrorOccurred(
                                terminal.connectionError ?: Localise.string(
                                    "paymentsSdk_terminal_error",
                                    "Terminal error occurred"
                                )
                            )
                        },
                        terminal
                    )
            } else selectedTerminal.value =
                DataResult(StatusResult.TerminalUpdated(terminal.serialNumber), terminal)
        }

    }

    override fun terminalConnected(terminal: Terminal) {
        Timber.tag(TAG).i("OnoSDK> terminalConnected")
        // Set directly, so this callback must arrive on the main thread, unlike the callbacks that
        // use postValue.
        selectedTerminal.value =
            DataResult(StatusResult.TerminalConnected(terminal.serialNumber), terminal)

    }

    override fun terminalDisconnected(serialNumber: String?) {
        Timber.tag(TAG).i("OnoSDK> terminalDisconnected")

        // The disconnect event supplies only a serial number, so the previous Terminal object is
        // kept as data; a null serial number appears as the text null in the message.
        selectedTerminal.postValue(
            DataResult(
                StatusResult.TerminalDisconnected("Terminal [$serialNumber] has been disconnected"),
                selectedTerminal.value?.data
            )
        )
    }

    override fun updateFinished(
        availableUpdate: AvailableUpdate,
        wasSuccessful: Boolean,
        errorMessage: String?
    ) {
        Timber.tag(TAG)
            .i("OnoSDK> updateFinished: update ${availableUpdate.updateIndex} of ${availableUpdate.totalUpdates}")
        // Only the outcome of each update is reported; updateIndex and totalUpdates are only
        // logged. Example: update 2 of 3 failing with a null errorMessage gives UpdateError with
        // the localised "Update error" text.
        if (wasSuccessful) {
            selectedTerminal.postValue(
                DataResult(
                    StatusResult.UpdateComplete(),
                    selectedTerminal.value?.data
                )
            )
        } else {
            selectedTerminal.postValue(
                DataResult(
                    StatusResult.UpdateError(errorMessage ?: Localise.string("paymentsSdk_update_error", "Update error")),
                    selectedTerminal.value?.data
                )
            )
        }
    }

    override fun tipEntered(tipAmountInCents: Int) {
        Timber.tag(TAG).i("OnoSDK> tipEntered")
        // The amount is passed on unchanged, in cents.
        selectedTerminal.postValue(
            DataResult(
                StatusResult.TipEntered(tipAmountInCents),
                selectedTerminal.value?.data
            )
        )
    }

    override fun tipEntryFailed(errorMessage: String) {
        Timber.tag(TAG).i("OnoSDK> tipEntryFailed")
        selectedTerminal.postValue(
            DataResult(
                StatusResult.TipEntryFailed(errorMessage),
                selectedTerminal.value?.data
            )
        )
    }

    override fun pairingFailed(errorMessage: String) {
    }

    /**
     * clearTerminalState
     * used to recover the SDK if it has gotten into a stale state.
     */
    override fun clearTerminalState() {
        Timber.tag(TAG).i("clearing terminal stale state")
        OnoSDK.clearStaleState()
    }

    override fun hasPairedDevice(): Boolean {
        Timber.tag(TAG).i("checking for paired device")
        // Decided from the cached terminal only: true when its state is in connectedStates, and
        // false when there is no cached value, no terminal or no state.
        return selectedTerminal.value?.data?.state?.connectedStates() ?: false
    }

    override fun getConnectedTerminal(): LiveData<DataResult<Terminal>> {
        Timber.tag(TAG).i("getting connected terminal")
        // When a value exists, its status is replaced by Success while the terminal is kept, so
        // observers read it as a settled state; a null value is left null.
        selectedTerminal.value?.run {
            selectedTerminal.value = DataResult(StatusResult.Success(), selectedTerminal.value?.data)
        }
        return selectedTerminal
    }
}
