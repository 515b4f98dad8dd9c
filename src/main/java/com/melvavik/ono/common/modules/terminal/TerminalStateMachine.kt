/*
 * Turns terminal-related actions into a new terminal state plus a list of follow-up actions and
 * commands for the store to dispatch. consumeAction matches each incoming Action and passes it to
 * a private handler, and every handler returns a StateMachineResult holding a copied
 * TerminalStateData. The shared state is a map of known terminals keyed by address, the current
 * terminal, flags for connecting any or the next available terminal and for a key-check-value
 * request, and a transaction request parked while the terminal connects, updates or asks for a
 * tip. Flows are chained by emitting further actions: a connection leads to GetKeyCheckValues,
 * which either restarts a parked StartTransaction or checks for updates, and card-machine tipping
 * loops from StartTransaction through AskForTip and a tip value back into StartTransaction. Remote
 * key injection and tip asking are handed to transition objects once a current terminal exists.
 */
package com.melvavik.ono.common.modules.terminal

import com.melvavik.ono.common.logging.LogLevel
import com.melvavik.ono.common.logging.Logger
import com.melvavik.ono.common.models.rem
import com.melvavik.ono.common.models.unaryMinus
import com.melvavik.ono.common.modules.logging.LoggingCommands
import com.melvavik.ono.common.modules.segment.Events
import com.melvavik.ono.common.modules.segment.SegmentCommands
import com.melvavik.ono.common.modules.terminal.enums.ConnectionType
import com.melvavik.ono.common.modules.terminal.enums.TerminalModel
import com.melvavik.ono.common.modules.terminal.enums.TerminalState
import com.melvavik.ono.common.modules.terminal.enums.TerminalStatusMessage
import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.ono.common.modules.terminal.models.TerminalInfo
import com.melvavik.ono.common.modules.terminal.models.TippingCfg
import com.melvavik.ono.common.modules.terminal.models.TransactionInitializationRequest
import com.melvavik.ono.common.modules.timing.ActivityTimelineActions
import com.melvavik.ono.common.modules.timing.enums.ActivityEventName
import com.melvavik.ono.common.modules.timing.enums.ActivityTaskName
import com.melvavik.ono.common.modules.timing.models.ActivityEvent
import com.melvavik.ono.common.modules.transaction.TransactionActions
import com.melvavik.ono.common.modules.transaction.TransactionCommands
import com.melvavik.ono.common.modules.transaction.models.Cancelled
import com.melvavik.ono.common.modules.transaction.models.RKIError
import com.melvavik.ono.common.modules.transaction.models.TerminalError
import com.melvavik.ono.common.modules.transaction.models.TransactionErrorDetails
import com.melvavik.ono.common.store.Action
import com.melvavik.ono.common.store.StateMachine
import com.melvavik.ono.common.store.StateMachineResult
import com.melvavik.ono.common.store.StoreActions
import com.melvavik.ono.common.store.StoreData
import com.melvavik.ono.common.utils.Messages

/**
 * A single stateless object: all terminal data lives in the TerminalStateData that the store
 * passes in and receives back, so a handler's result depends only on the state and the action it
 * is given.
 */
object TerminalStateMachine: StateMachine<TerminalStateData> {
    override val name: String = "Terminal"
    /**
     * Starts with no known terminals and no current terminal, with the connecting-any-terminal
     * flag off and the remaining optional fields and flags empty or false.
     */
    override val initialState: TerminalStateData = TerminalStateData(emptyMap(), null, false, null, null, false, false)
    /**
     * Actions that no branch matches, including ones meant for other state machines, fall through
     * to the final else and return the state unchanged with no follow-up actions.
     */
    override fun consumeAction(storeData: StoreData, action: Action): StateMachineResult<TerminalStateData> {
        val state = castStoreData(storeData)
        return when(action) {

            is TerminalActions.ConnectTerminal -> connectTerminal(state, action)

            is TerminalActions.ConnectingMessageUpdated -> {
                /**
                 * If we're currently applying an update then get an updating message,
                 * otherwise set provide the regular message.
                 */
                val message = state.currentTerminal?.currentlyApplyingUpdate?.let { update ->
                    TerminalStatusMessage.UpdateMessages.getUpdatingMessage(action.message, update)
                } ?: action.message
                // When there is no current terminal the safe-call leaves currentTerminal null, so
                // the message is dropped without error.
                StateMachineResult(
                    state = state.copy(
                        currentTerminal = state.currentTerminal?.copy(statusMessage = message)
                    )
                )
            }

            is TerminalActions.SerialNumberUpdated -> StateMachineResult(
                state = state.copy(
                    currentTerminal = state.currentTerminal?.copy(
                        serialNumber = action.serialNumber
                    )
                )
            )

            is TerminalActions.FQSerialNumberUpdated -> StateMachineResult(
                    state = state.copy(
                    currentTerminal = state.currentTerminal?.copy(
                    fqSerialNumber = action.fqSerialNumber
                    )
                )
            )

            is TerminalActions.ModelUpdated -> terminalModelUpdated(state, action)

            is TerminalActions.FQModelUpdated -> fqTerminalModelUpdated(state, action)

            is TerminalActions.TerminalAvailable -> terminalAvailable(state, action)

            is TerminalActions.TerminalConnected -> terminalConnected(state)

            is TerminalActions.TerminalConnectionTypeCleared -> terminalConnectionTypeCleared(state, action)

            is TerminalActions.TerminalDisconnected -> terminalDisconnected(state, action)

            is TerminalActions.ConnectionError -> connectionErrorOccurred(state, action)

            is TerminalActions.InitiateRki -> initializeRemoteKeyInjection(state)

            is TerminalActions.RkiServerRequest -> processRkiServerRequest(state, action)

            is TerminalActions.RkiServerResponse -> processRkiServerResponse(state, action)

            is TerminalActions.RkiSuccessful -> keyInjectionSucceeded(state)

            is TerminalActions.RkiFailed -> keyInjectionFailed(state, action)

            is TerminalActions.FetchTerminalAuthorizationData -> fetchTerminalAuthorizationData(state, action)

            is TerminalActions.StartTransaction -> startTransaction(state, action)

            is TerminalActions.PairTerminal -> pairTerminal(state, action)

            is TerminalActions.CancelTransaction -> cancelTransaction(state, action)

            is TerminalActions.FailTransaction -> failTransaction(state, action)

            is TerminalActions.CheckForUpdates -> checkForUpdates(state)

            is TerminalActions.UpdatesAvailable -> updatesAvailable(state, action)

            is TerminalActions.UpdateFinished -> updateFinished(state, action)

            is TerminalActions.AskForTip -> askForTip(state, action)

            is TerminalActions.AskForTipUnsupported -> askForTipUnsupported(state, action)

            is TerminalActions.TipAmountValue -> tipAmountProvided(state, action)

            is TerminalActions.TipRequestFailed -> tipAmountTipRequestFailed(state, action)

            is TransactionCommands.TransactionCompleted -> releaseTerminal(state, action)

            is TransactionCommands.TransactionError -> releaseTerminal(state)

            is TransactionCommands.StartTransactionFailed -> startTransactionFailed(state, action)

            is TerminalActions.EMVConfigVersionRetrieved -> StateMachineResult(
                    state = state.copy(
                        currentTerminal = state.currentTerminal?.copy(
                            terminalInfo = (state.currentTerminal?.terminalInfo
                                ?: TerminalInfo(null, null, null, null, null, null, null, null, null, null, null))
                                .copy(emvConfigVersion = action.version)
                        )
                    )
            )
            is TerminalActions.TerminalInfoUpdated -> terminalInfoUpdated(state, action)
            is TerminalActions.GetKeyCheckValues -> handleGetKeyCheckValues(state, action)
            is TerminalActions.GotKeyCheckValues -> handleGotKeyCheckValues(state, action)
            is StoreActions.ClearStaleState -> {
                // Only terminals in the DISCONNECTED state lose their error, because
                // clearConnectionError leaves terminals in every other state as they are.
                val availableTerminals = state.availableTerminals.mapValues { (_, terminal) ->
                    terminal.clearConnectionError()
                }

                // Uses the same rule for the current terminal, which is a separate copy from the
                // map entry under its address and must be cleared on its own.
                val currentTerminal = state.currentTerminal?.clearConnectionError()
                // the fourth state field is reset to null together with the connection errors
                StateMachineResult(state.copy(
                        availableTerminals,
                    currentTerminal,
                    state.connectingAnyAvailableTerminal,
                    null
                    )
                )
            }

            is TerminalActions.UpdatesFailed -> updatesFailed(state, action)

            is TerminalActions.DisconnectTerminal -> {
                // With a current terminal present, the state is marked DISCONNECTING at once and
                // the disconnect is requested. The command receives state.currentTerminal, which
                // is the terminal object as it was before this copy, not the DISCONNECTING one.
                if(state.currentTerminal != null){
                    StateMachineResult(
                        state.copy(
                            currentTerminal = state.currentTerminal?.copy(
                                state = TerminalState.DISCONNECTING)
                        ),
                        listOf(
                            TerminalCommands.DisconnectTerminal(state.currentTerminal)
                        )
                    )
                }else {
                    // With no current terminal there is nothing to disconnect, so no command is
                    // sent.
                    StateMachineResult(state)
                }
            }

            is TerminalActions.ConnectAnyAvailableTerminal -> {
                // Picks the first terminal, in the map's iteration order, that no connection
                // attempt has touched yet. connectTerminal marks each attempted terminal with
                // connectionAttempted, and connectionErrorOccurred emits
                // ConnectAnyAvailableTerminal again while connectingAnyAvailableTerminal is set,
                // so terminals are tried one after another. For example, with terminals A and B
                // where both fail: A is tried, then B, and the third round finds none left.
                val availableTerminal = state.availableTerminals
                    .filter {
                        !it.value.connectionAttempted
                    }.values.firstOrNull()

                // Every known terminal has been tried. The attempt flags are reset so a later run
                // starts over, and the connecting-any flag is cleared before ConnectionError is
                // emitted. Because that flag is now false, connectionErrorOccurred reports the
                // failure instead of starting another round, which ends the loop.
                if(availableTerminal == null){
                    StateMachineResult(
                        state.copy(
                            availableTerminals = state.availableTerminals.mapValues {
                                it.value.copy(connectionAttempted = false)
                            },
                            currentTerminal = state.currentTerminal?.copy(connectionAttempted = false),
                            connectingAnyAvailableTerminal = false
                        ),
                        listOf(
                            TerminalActions.ConnectionError(
                                errorMessage = "Connecting any available terminal failed."
                            ),
                            SegmentCommands.TrackEvent(Events.TERMINAL_CONNECT_ANY_AVAILABLE_FAILED, emptyMap())
                        )
                    )
                }else{

                    // The flag is set here so that if the connection to this terminal fails,
                    // connectionErrorOccurred moves on to the next untried terminal.
                    StateMachineResult(
                        state = state.copy(
                            connectingAnyAvailableTerminal = true
                        ),
                        actions = listOf(
                            TerminalActions.ConnectTerminal(availableTerminal.address, availableTerminal.manufacturer)
                        )
                    )
                }

            }

            else -> StateMachineResult(state)
        }
    }

    /**
     * Update checks need a terminal to query, so with no current terminal this does nothing.
     */
    private fun checkForUpdates(state: TerminalStateData): StateMachineResult<TerminalStateData> =
        state.currentTerminal?.let { terminal ->
            StateMachineResult(
                    state = state,
                    actions = listOf(
                        TerminalCommands.CheckForUpdates(terminal)
                    )
            )
        } ?: StateMachineResult(state)

    /**
     * Merges the new info into what the terminal already has. When the terminal has no info yet,
     * the incoming info is adopted as it is. Without a current terminal the update is ignored.
     */
    private fun terminalInfoUpdated(
        state: TerminalStateData,
        action: TerminalActions.TerminalInfoUpdated
        ): StateMachineResult<TerminalStateData> =
        state.currentTerminal?.let {terminal ->
            val mergedInfo = terminal.terminalInfo?.mergeWithUpdatedData(action.info)
                ?: action.info
            StateMachineResult(
                state = state.copy(
                    currentTerminal = terminal.copy(
                        terminalInfo = mergedInfo
                    )
                )
            )
        } ?: StateMachineResult(state)

    /**
     * Authorization goes ahead only when the current terminal's serial number equals the one in
     * the request. If the serial numbers differ, or there is no current terminal to match, the
     * result is a NullTerminalMidTran error that carries the transaction's own state.
     */
    private fun fetchTerminalAuthorizationData(
        state: TerminalStateData,
        authorizeTransaction: TerminalActions.FetchTerminalAuthorizationData
    ): StateMachineResult<TerminalStateData> =
        if (state.currentTerminal?.serialNumber == authorizeTransaction.serialNumber) {
            // State is left unchanged; the current terminal is attached to the authorization
            // command so the request is tied to the terminal that was matched.
            StateMachineResult(
                state = state,

                actions = listOf(
                    TransactionCommands.AuthorizeTransaction(
                        transaction = authorizeTransaction.transaction,
                        terminal = state.currentTerminal,
                        includeReceiptInfo = authorizeTransaction.includeReceiptInfo
                    )
                )
            )
        }
        else{
            // includeReceiptInfo plays no part in the failure path; only the transaction state and
            // the terminal's manufacturer, if any, are reported.
            StateMachineResult(
                state,
                listOf(
                    TransactionActions.TransactionErrorOccurred(
                        errorDetails = TransactionErrorDetails.NullTerminalMidTran(
                            state = authorizeTransaction.transaction.state
                        ),
                        terminalManufacturer = state.currentTerminal?.manufacturer,
                        ignoreFallbackUIError = false
                    )
                )
            )
        }

    /**
     * Completes a connection that connectTerminal started. Without a current terminal there is
     * nothing to mark as connected, so the connection is reported as invalid.
     */
    private fun terminalConnected(state: TerminalStateData): StateMachineResult<TerminalStateData> {
        if (state.currentTerminal == null) {
            return StateMachineResult(
                state,
                listOf(
                    TerminalCommands.StartingConnectionFailed("Connection finished with invalid terminal")
                )
            )
        }
        // Sets the terminal to CONNECTED with its translated status text; its other fields, such
        // as address and connectionAttempted, stay as they were.
        val newTerminalState = state.currentTerminal.copy(
            state = TerminalState.CONNECTED,
            statusMessage = TerminalStatusMessage.CONNECTED.translated()
        )

        // Clearing connectingAnyAvailableTerminal stops the retry loop once one terminal succeeds.
        // The last action, GetKeyCheckValues, continues the flow in handleGetKeyCheckValues, which
        // in the end may resume a parked transaction or check for forced updates.
        return StateMachineResult(
            state = state.copy(
                currentTerminal = newTerminalState,
                connectingAnyAvailableTerminal = false
            ),
            actions = listOf(
                ActivityTimelineActions.TaskEnded(ActivityTaskName.CONNECT_TERMINAL),
                SegmentCommands.TrackEvent(
                    Events.TERMINAL_CONNECTED,
                    mapOf(
                        "serialNumber" to newTerminalState.serialNumber,
                        "model" to newTerminalState.model.toString()
                    )
                ),
                TerminalCommands.TerminalConnected(
                    terminal = newTerminalState
                ),
                TerminalActions.GetKeyCheckValues()
            )
        )
    }

    /**
     * The terminal is released only for StartTransactionFailed details that ask for it. Any other
     * kind of error details, and requests with releaseTerminal false, leave the state alone.
     */
    private fun startTransactionFailed(
        state: TerminalStateData,
        startTransactionFailed: TransactionCommands.StartTransactionFailed
    ): StateMachineResult<TerminalStateData> {
        val errorDetails = startTransactionFailed.errorDetails
        return if (errorDetails is TransactionErrorDetails.StartTransactionFailed) {

            if (errorDetails.releaseTerminal) {
                // releaseTerminal changes only a BUSY or BUSY_TIP_ENTRY terminal back to CONNECTED
                // and clears the parked request.
                releaseTerminal(state)
            }
            else{
                StateMachineResult(state)
            }
        }
        else StateMachineResult(state)
    }

    /**
     * Chooses which terminal to pair in order: the current terminal if it has the requested
     * address, then the known terminal stored under that address, then a new placeholder with an
     * unknown serial number and model built from the action's address and manufacturer.
     */
    private fun pairTerminal(state: TerminalStateData, action: TerminalActions.PairTerminal): StateMachineResult<TerminalStateData> {
        val pairingTerminal = state.currentTerminal
            ?.takeIf { it.address == action.address } ?:
            state.availableTerminals.getOrElse(action.address) { null } ?:
            Terminal(
                address = action.address,
                serialNumber = "Unknown",
                manufacturer = action.manufacturer,
                model = TerminalModel.UNKNOWN,
                state = TerminalState.PAIRING
            )

        // Whatever the source, the chosen terminal is forced into PAIRING. terminalAvailable later
        // looks for that state to connect once the same address is found again.
        val newPairingTerminal = pairingTerminal.copy(
            state = TerminalState.PAIRING
        )

        // The pairing terminal is written both into the map under its address, replacing any older
        // entry, and as the current terminal, so the two copies agree.
        return StateMachineResult(
            state = state.copy(
                availableTerminals = state.availableTerminals + mapOf(
                    action.address to newPairingTerminal
                ),
                currentTerminal = newPairingTerminal
            ),
            actions = listOf(
                TerminalCommands.PairTerminal(newPairingTerminal)
            )
        )
    }

    /**
     * Only BLUETOOTH has handling here; clearing any other connection type leaves the state as it
     * is.
     */
    private fun terminalConnectionTypeCleared(
        state: TerminalStateData,
        action: TerminalActions.TerminalConnectionTypeCleared):
        StateMachineResult<TerminalStateData> {
        return when (action.connectionType) {
            ConnectionType.BLUETOOTH -> {
                // Removes every known terminal with that connection type from the map; the current
                // terminal field itself is not touched by this copy.
                val newState = state.copy(
                    availableTerminals = state.availableTerminals.filterValues { it.connectionType != action.connectionType })
                // The emitted TerminalDisconnected has a null manufacturer, which
                // terminalDisconnected treats as matching any current terminal, so the current
                // terminal is then marked DISCONNECTED and the error details are passed on.
                StateMachineResult(state = newState,
                    actions = listOf(
                        TerminalActions.TerminalDisconnected(
                            manufacturer = null,
                            errorDetails = action.errorDetails
                        )
                    )
                )
            }
            else -> StateMachineResult(state = state)
        }
    }

    /**
     * Records a failed remote key injection and restores the terminal's working state.
     */
    private fun keyInjectionFailed(
        state: TerminalStateData,
        action: TerminalActions.RkiFailed
): StateMachineResult<TerminalStateData> {
        // This list is built before the null check and is also handed to
        // withNonNullCurrentTerminal as the actions for a missing terminal, so the timeline event,
        // the end of running tasks and the tracked failure are emitted in both cases. With no
        // terminal, segmentCommand records "terminal" as "None".
        val availableActions: MutableList<Action> = mutableListOf(
            ActivityTimelineActions.EventOccurred(event = ActivityEvent(
                title = ActivityEventName.TERMINAL_RKI_FAILED,
                description = action.errorDetails.userDescription,
                color = "red"
            )),
            ActivityTimelineActions.EndAllRunningTasks(),
            segmentCommand(
                event = Events.TERMINAL_RKI_KEY_INJECTION_FAILED,
                terminal = state.currentTerminal,
                description = action.errorDetails.userDescription
            )
        )
        // A key injection failure during an update keeps the terminal UPDATING so the update flow
        // can continue. In every other case the terminal returns to CONNECTED.
        val terminalState = if (state.currentTerminal?.state == TerminalState.UPDATING) {
            TerminalState.UPDATING
        } else {
            TerminalState.CONNECTED
        }

        // With a terminal present, logs are uploaded at debug level, the RKI error is sent for
        // that terminal, and the failure text becomes the terminal's status message through
        // ConnectingMessageUpdated.
        return withNonNullCurrentTerminal(state, availableActions) { terminal ->
            StateMachineResult(
                state = state.copy(
                        currentTerminal = terminal.copy(
                        state = terminalState
                    )
                ),
                actions = availableActions + listOf(
                    LoggingCommands.UploadCurrentBillIdLog(LogLevel.DEBUG),
                    TerminalCommands.RkiError(
                        terminal = terminal,
                        errorDetails = action.errorDetails
                    ),
                    TerminalActions.ConnectingMessageUpdated(
                        Messages.Terminal.RKI.KEY_INJECTION_FAILED(action.errorDetails.userDescription)
                    )
                )
            )
        }
    }

    /**
     * Each key-injection step below is delegated to a transition object that is built with the
     * current state and then called with the non-null terminal. If there is no terminal, RkiFailed
     * with a NullTerminal error is emitted, and keyInjectionFailed handles it.
     */
    private fun keyInjectionSucceeded(state: TerminalStateData): StateMachineResult<TerminalStateData> =
        withNonNullCurrentTerminal(
            state,
            listOf(
                TerminalActions.RkiFailed(RKIError.NullTerminal())
            )
        ) { KeyInjectionSucceededTransition(state)(it) }

    /**
     * Passes the server's response, with the state and terminal, to its transition; with no
     * terminal the response is dropped and an RKI failure is raised instead.
     */
    private fun processRkiServerResponse(
            state: TerminalStateData,
            response: TerminalActions.RkiServerResponse): StateMachineResult<TerminalStateData> =
                withNonNullCurrentTerminal(
                    state,
                    listOf(
                        TerminalActions.RkiFailed(RKIError.NullTerminal())
                    )
                ) { ProcessRkiServerResponseTransition(state, response)(it) }

    /**
     * Same guard for the server request step: it reaches its transition only when a current
     * terminal exists.
     */
    private fun processRkiServerRequest(
            state: TerminalStateData,
            request: TerminalActions.RkiServerRequest
    ): StateMachineResult<TerminalStateData> =
        withNonNullCurrentTerminal(
            state,
            listOf(
                TerminalActions.RkiFailed(RKIError.NullTerminal())
            )
        ) { ProcessRkiServerRequestTransition(state, request)(it) }

    /**
     * Starting key injection also requires a current terminal; without one it fails through
     * RkiFailed like the other RKI steps.
     */
    private fun initializeRemoteKeyInjection(state: TerminalStateData): StateMachineResult<TerminalStateData> =
        withNonNullCurrentTerminal(
            state,
            listOf(
                    TerminalActions.RkiFailed(RKIError.NullTerminal())
            )
        ) { InitializeRemoteKeyInjectionTransition(state)(it) }

    /**
     * Updates only the current terminal's model; the copy of the terminal stored in
     * availableTerminals keeps its old model.
     */
    private fun terminalModelUpdated(state: TerminalStateData, modelUpdated: TerminalActions.ModelUpdated): StateMachineResult<TerminalStateData> =
        StateMachineResult(
            state = state.copy(
                currentTerminal = state.currentTerminal?.copy(
                    model = modelUpdated.terminalModel
                )
            )
        )
    /**
     * Like terminalModelUpdated, this changes only the current terminal's fqModel field and does
     * nothing when there is no current terminal.
     */
    private fun fqTerminalModelUpdated(state: TerminalStateData, action: TerminalActions.FQModelUpdated): StateMachineResult<TerminalStateData> =
        StateMachineResult(
            state = state.copy(
                currentTerminal = state.currentTerminal?.copy(
                    fqModel = action.fqTerminalModel
                )
            )
        )
    /**
     * Marks the current terminal as failed, then either retries with the next terminal or reports
     * the failure.
     */
    private fun connectionErrorOccurred(
        state: TerminalStateData,
        action: TerminalActions.ConnectionError
    ): StateMachineResult<TerminalStateData> {

        val activeTerminalAddress = state.currentTerminal?.address
        // The map is updated only when there is a current terminal, and the failed copy replaces
        // whatever was stored under its address, so a later ConnectAnyAvailableTerminal still sees
        // connectionAttempted true on it and skips it.
        val availableTerminals = if (activeTerminalAddress != null) {
            // The map copy and the current copy carry the same DISCONNECTED state, error text as
            // both connectionError and statusMessage, and the pairing flag taken from the action.
            val failedTerminal = state.currentTerminal!!.copy(
                state = TerminalState.DISCONNECTED,
                connectionError = action.errorMessage,
                statusMessage = action.errorMessage,
                isPaired = action.isStillPaired
            )
            state.availableTerminals + mapOf(activeTerminalAddress to failedTerminal)
        } else {
            state.availableTerminals
        }

        // Builds the same failed copy for the currentTerminal field; it stays null when there was
        // no current terminal.
        val currentTerminal = state.currentTerminal?.copy(
            state = TerminalState.DISCONNECTED,
            connectionError = action.errorMessage,
            statusMessage = action.errorMessage,
            isPaired = action.isStillPaired
        )

        val newState = state.copy(
            availableTerminals = availableTerminals,
            currentTerminal = currentTerminal
        )

        return when {
            // While connecting any available terminal, the failure is not reported. The next
            // untried terminal is attempted instead, and the loop reports an error itself once
            // none are left.
            state.connectingAnyAvailableTerminal -> StateMachineResult(
                state = newState,
                actions = listOf(
                    TerminalActions.ConnectAnyAvailableTerminal()
                )
            )

            else -> StateMachineResult(
                state = newState,
                actions = listOf(
                    SegmentCommands.TrackEvent(
                        Events.TERMINAL_CONNECT_FAILED,
                        mapOf(
                            "serialNumber" to (state.currentTerminal?.serialNumber ?: "Unknown"),
                            "model" to (state.currentTerminal?.model?.toString() ?: "Unknown")
                        )
                    ),
                    TerminalCommands.ConnectionFailed(action.errorMessage),
                    ActivityTimelineActions.EndAllRunningTasks(),
                    ActivityTimelineActions.EventOccurred(
                        ActivityEvent(
                            title = ActivityEventName.TERMINAL_CONNECTION_ERROR,
                            description = action.errorMessage,
                            color = "red"
                        )
                    )
                )
            )
        }
    }

    /**
     * Without a current terminal a disconnect notice has nothing to apply to and is ignored.
     */
    private fun terminalDisconnected(state: TerminalStateData, disconnected: TerminalActions.TerminalDisconnected): StateMachineResult<TerminalStateData> {
        val terminal = state.currentTerminal ?: return StateMachineResult(state)
        val manufacturer = disconnected.manufacturer
        // A null manufacturer matches any terminal. Otherwise the notice must come from the
        // current terminal's manufacturer; notices for a different manufacturer leave the state
        // untouched.
        return if(manufacturer == null || manufacturer == terminal.manufacturer) {
            // The commands receive the terminal as it was before being marked DISCONNECTED, and
            // the timeline gets a yellow event.
            StateMachineResult(
                state = state.copy(
                        currentTerminal = terminal.copy(
                        state = TerminalState.DISCONNECTED,
                        statusMessage = TerminalStatusMessage.DISCONNECTED.translated()
                    )
                ),
                actions = listOf(
                    TerminalCommands.ActiveTerminalDisconnected(
                        terminal = terminal,
                        errorDetails = disconnected.errorDetails
                    ),
                    TerminalCommands.TerminalDisconnected(
                            serialNumber = terminal.serialNumber
                    ),
                    ActivityTimelineActions.EventOccurred(
                        ActivityEvent(
                            title = ActivityEventName.TERMINAL_DISCONNECTED,
                            description = "Terminal disconnected",
                            color = "yellow"
                        )
                    )
                )
            )
        }
        else StateMachineResult(state)
    }

    /**
     * A terminal that cannot ask for a tip is treated as if the customer entered zero:
     * TipAmountValue(0) goes through tipAmountProvided, and a parked card-machine request then
     * restarts with a tip of 0.
     */
    private fun askForTipUnsupported(
        state: TerminalStateData,
        command: TerminalActions.AskForTipUnsupported
    ): StateMachineResult<TerminalStateData> {
        return StateMachineResult(
            state,
            listOf(
                TerminalActions.TipAmountValue(0)
            )
        )
    }

    /**
     * Asks the customer for a tip on the terminal through AskForTipTransition. If there is no
     * current terminal, a red timeline event and TipEntryFailed report that the terminal is
     * disconnected, and state is unchanged.
     */
    private fun askForTip(
        state: TerminalStateData,
        command: TerminalActions.AskForTip
    ): StateMachineResult<TerminalStateData> {

        return withNonNullCurrentTerminal(
            state,
            listOf(
                ActivityTimelineActions.EventOccurred(
                    ActivityEvent(
                        title = ActivityEventName.TIP_REQUEST_FAILED,
                        description = Messages.Error.TERMINAL_DISCONNECTED.toString(),
                        color = "red"
                    )
                ),
                TerminalCommands.TipEntryFailed(Messages.Error.TERMINAL_DISCONNECTED.translated())
            )
        ) { AskForTipTransition(state, command)(it) }

    }

    /**
     * Handles a tip value entered on the terminal. A negative amount is turned into
     * TipRequestFailed, which is handled as a failed tip request with a tip of 0.
     */
    private fun tipAmountProvided(
        state: TerminalStateData,
        command: TerminalActions.TipAmountValue
    ): StateMachineResult<TerminalStateData> {
        if (command.tipAmountInCents < 0) {
            return StateMachineResult(
                state,
                listOf(
                    TerminalActions.TipRequestFailed("The entered TIP amount is negative")
                )
            )
        }
        // A valid amount ends the AWAITING_TIP task, reports the tip as entered, and resolves the
        // parked request with that amount.
        return tipAmountValueResolved(state = state,
            actions = if (command.tipAmountInCents < 0) {
                listOf(
                    TerminalActions.TipRequestFailed("The entered TIP amount is negative")
                )
            }
            else {
                listOf(
                    ActivityTimelineActions.TaskEnded(ActivityTaskName.AWAITING_TIP),
                    TerminalCommands.TipEntered(command.tipAmountInCents)
                )
            }, tipAmount = command.tipAmountInCents
        )
    }

    /**
     * A failed tip request records the reason in the timeline, ends the AWAITING_TIP task and is
     * resolved with a tip of 0. For example, a parked request of 1000 cents that asked on the card
     * machine restarts as a 1000 cent transaction with ValueIncludedInTransactionAmount(0).
     */
    private fun tipAmountTipRequestFailed(
        state: TerminalStateData,
        command: TerminalActions.TipRequestFailed
    ): StateMachineResult<TerminalStateData> {
        return tipAmountValueResolved(state = state,
            actions = listOf(
                ActivityTimelineActions.EventOccurred(
                    ActivityEvent(
                        title = ActivityEventName.TIP_REQUEST_FAILED,
                        description = command.reason,
                        color = "red"
                    )
                ),
                ActivityTimelineActions.TaskEnded(ActivityTaskName.AWAITING_TIP),
                TerminalCommands.TipEntryFailed(command.reason)
            ), tipAmount = 0
        )
    }

    /**
     * Shared ending for every tip outcome: frees the terminal, then either drops the request,
     * restarts the transaction with the tip included, or reports the terminal as idle.
     */
    private fun tipAmountValueResolved(
        state: TerminalStateData,
        actions: List<Action>,
        tipAmount:Int
    ) : StateMachineResult<TerminalStateData> {
        // Only a terminal whose isBusy is true is moved back to CONNECTED with its status message
        // cleared; otherwise the state is used as it is.
        val activeTerminal = state.currentTerminal?.takeIf { it.isBusy }
        val newState = activeTerminal?.let {
            state.copy(
                currentTerminal = it.copy(
                    state = TerminalState.CONNECTED,
                    statusMessage = null,
                )
            )
        } ?: state

        val shouldTransactWithRequest = newState.shouldTransactWithRequest

        // isAbortTipping is set by cancelTransaction while the terminal is in BUSY_TIP_ENTRY. In
        // that case the parked request is dropped instead of restarted, running tasks end and the
        // terminal is reported idle.
        return if (shouldTransactWithRequest?.tipData?.isAbortTipping == true) {
            StateMachineResult(
                state = newState.copy(shouldTransactWithRequest = null),
                actions = actions + listOf(
                    ActivityTimelineActions.EndAllRunningTasks(),
                    TerminalCommands.TerminalConsideredIdle(newState.currentTerminal),
                )
            )
        }
        else {
            // A request parked for card-machine tipping is rewritten so its tip is part of the
            // amount and marked as entered on the card machine. Example: amount 1000 and tip 150
            // give StartTransaction with 1150 cents and ValueIncludedInTransactionAmount(150). The
            // stored request keeps amount 1000, and startTransaction then sees
            // wasEnteredOnCardMachine and logs a continuation event instead of beginning a new
            // TRANSACTION task.
            if (newState.shouldTransactWithRequest?.tipData?.tippingCfg is TippingCfg.AskOnCardMachine) {
                val request = newState.shouldTransactWithRequest!!.copy(
                    tipData = TransactionInitializationRequest.TipData(
                        tippingCfg = TippingCfg.ValueIncludedInTransactionAmount(tipAmount),
                        wasEnteredOnCardMachine = true
                    )
                )
                StateMachineResult(
                    state = newState.copy(
                        shouldTransactWithRequest = request),
                    actions = actions + TerminalActions.StartTransaction(
                        amountInCents = request.amount + tipAmount,
                        transactionType = request.transactionType,
                        clientTransactionUUID = request.clientTransactionUUID,
                        currency = request.currency,
                        initiatedBy = request.initiatedBy,
                        tippingCfg = TippingCfg.ValueIncludedInTransactionAmount(tipAmount),
                        metadata = request.metadata)
                )
            }
            else {
                // With no card-machine tipping request waiting, the tip is only reported and the
                // terminal is announced as idle.
                StateMachineResult(
                    state = newState,
                    actions = actions + TerminalCommands.TerminalConsideredIdle(newState.currentTerminal)
                )
            }
        }
    }


    /**
     * Starts a transaction, or parks the request when the terminal cannot take it yet. The parked
     * request is resumed by handleGotKeyCheckValues or updateFinished, and by
     * tipAmountValueResolved after tip entry.
     */
    private fun startTransaction(
        state: TerminalStateData,
        action: TerminalActions.StartTransaction
    ): StateMachineResult<TerminalStateData> {
        // A restart after tip entry on the card machine adds a green continuation event. A first
        // call begins the TRANSACTION timeline task instead.
        val actions = if (state.shouldTransactWithRequest?.tipData?.wasEnteredOnCardMachine == true) {
            listOf(
                ActivityTimelineActions.EventOccurred(
                    ActivityEvent(
                        title = ActivityEventName.CONTINUE_TRAN_AFTER_TIP_ENTRY,
                        description = "The transaction continues after tip entry was performed as part of the transaction flow",
                        color = "green"
                    )
                )
            )
        }
        else {
            listOf(ActivityTimelineActions.TaskBegan(ActivityTaskName.TRANSACTION))
        }
        // The terminal counts as ready when it exists and is not CONNECTING, DISCONNECTED or
        // UPDATING; any other state passes this check and meets the busy test below.
        val isTerminalReady = state.currentTerminal?.let {
            it.state != TerminalState.CONNECTING && it.state != TerminalState.DISCONNECTED && it.state != TerminalState.UPDATING
        } ?: false
        // forceUpgradeCheck set in the terminal info holds the transaction back even on a ready
        // terminal, so the update flow decides when it may start.
        val forceUpdate = state.currentTerminal?.terminalInfo?.forceUpgradeCheck ?: false
        if (isTerminalReady && !forceUpdate) {

            // A busy terminal fails the start with releaseTerminal false, so the running work
            // keeps the terminal, and the state, including any parked request, is returned
            // unchanged.
            if (state.currentTerminal!!.isBusy) {

                // The error text is built from the terminal's current status message and is sent
                // both as a TerminalBusyError and as the user description in
                // StartTransactionFailed.
                val error =
                    Messages.Error.transactionFailedWithBusyTerminal(state.currentTerminal.statusMessage)
                return StateMachineResult(
                    state,
                    listOf(
                        TerminalActions.TerminalBusyError(error.toString()),
                        TransactionCommands.StartTransactionFailed(
                            TransactionErrorDetails.StartTransactionFailed(
                                releaseTerminal = false,
                                userDescription = error
                            )
                        )
                    )
                )
            } else {

                // Only this action's tipping config is checked here; a config stored on a parked
                // request is used only further down, when working out the included tip amount.
                val tippingCfg = action.tippingCfg
                // When the card machine must ask for a tip, the request is parked with its tip
                // data and AskForTip is emitted. The real transaction starts later from
                // tipAmountValueResolved once the tip is known.
                if (tippingCfg is TippingCfg.AskOnCardMachine && tippingCfg.value == true) {

                    return StateMachineResult(
                            state = state.copy(
                                shouldTransactWithRequest = TransactionInitializationRequest(
                                        amount = action.amountInCents,
                                        transactionType = action.transactionType,
                                        clientTransactionUUID = action.clientTransactionUUID,
                                        currency = action.currency,
                                        initiatedBy = action.initiatedBy,
                                        tipData = TransactionInitializationRequest.TipData(action.tippingCfg),
                                        metadata = action.metadata
                                )
                        ),
                        actions = actions + TerminalActions.AskForTip(transactionAmountInCents = action.amountInCents, currency = action.currency)
                    )

                } else {

                    // Otherwise the terminal is marked BUSY with the processing status and the
                    // parked request is cleared; the InitializeTransaction action carries this
                    // busy copy of the terminal.
                    val terminal = state.currentTerminal.copy(
                        state = TerminalState.BUSY,
                        statusMessage = TerminalStatusMessage.Busy.PROCESSING_TRANSACTION.translated()
                    )
                    // tipAmountInCentsIncludedInAmount prefers the action's own
                    // ValueIncludedInTransactionAmount. Next comes one stored on the pending
                    // request, read from the state before it was cleared, and otherwise 0. After a
                    // card-machine tip of 150 cents the action carries that config, which gives 150.
                    return StateMachineResult(
                        state = state.copy(
                                currentTerminal = terminal,
                                shouldTransactWithRequest = null
                            ),
                        actions = actions + TransactionActions.InitializeTransaction(
                            terminal = terminal,
                            amountInCents = action.amountInCents,
                            transactionType = action.transactionType,
                            clientTransactionUUID = action.clientTransactionUUID,
                            currency = action.currency,
                            null,
                            null,
                            initiatedBy = action.initiatedBy,
                            tipAmountInCentsIncludedInAmount = when (tippingCfg) {
                                is TippingCfg.ValueIncludedInTransactionAmount -> tippingCfg.value.toInt()
                                else -> when (val requestCfg = state.shouldTransactWithRequest?.tipData?.tippingCfg) {
                                    is TippingCfg.ValueIncludedInTransactionAmount -> requestCfg.value.toInt()
                                    else -> 0
                                }
                            },
                            metadata = action.metadata
                        )
                    )
                }
            }
        }
        else {
            // A terminal that is not ready, or one with a forced upgrade check, gets the request
            // parked with all its parameters. Only the timeline actions are emitted, so nothing
            // else happens until a later step picks the request up.
            return StateMachineResult(
                state = state.copy(
                    shouldTransactWithRequest =
                    TransactionInitializationRequest(
                        amount = action.amountInCents,
                        transactionType = action.transactionType,
                        clientTransactionUUID = action.clientTransactionUUID,
                        currency = action.currency,
                        initiatedBy = action.initiatedBy,
                        tipData = TransactionInitializationRequest.TipData(action.tippingCfg),
                        metadata = action.metadata
                    )
                ),
                actions = actions
            )
        }
    }

    /**
     * Decides what to do with a list of available updates, depending on the terminal's state and
     * whether a transaction is waiting.
     */
    private fun updatesAvailable(
        state: TerminalStateData,
        action: TerminalActions.UpdatesAvailable
    ): StateMachineResult<TerminalStateData> {

        return when {
                // Updates start only on a CONNECTED terminal, which keeps them from starting on a
                // busy or updating one.
                action.availableUpdates.isNotEmpty() &&
                        state.currentTerminal?.state == TerminalState.CONNECTED -> {

                // Updates with no totals get a 1-based position and the list size. For example,
                // three such updates become 1 of 3, 2 of 3 and 3 of 3. Updates that already carry
                // totalUpdates are kept unchanged.
                val numberOfUpdates = action.availableUpdates.size
                val updatesWithTotals = action.availableUpdates.mapIndexed { index, update ->
                    if (update.totalUpdates == null) {
                        update.copy(
                            updateIndex = index + 1, // human numbering
                            totalUpdates = numberOfUpdates
                        )
                    } else {
                        update
                    }
                }

                // first() is safe because this branch requires a non-empty list.
                val nextUpdate = updatesWithTotals.first()

                // The whole numbered list is stored and its head marked as being applied;
                // updateFinished removes the head after each success and applies the next one.
                val terminal = state.currentTerminal!!.copy(
                    state = TerminalState.UPDATING,
                    availableUpdates = updatesWithTotals,
                    currentlyApplyingUpdate = nextUpdate
                )

                // The terminal is moved to UPDATING, the first update is performed, the
                // UPDATE_TERMINAL task begins, and the status message is set;
                // ConnectingMessageUpdated turns it into an updating message because
                // currentlyApplyingUpdate is now set.
                StateMachineResult(
                    state = state.copy(
                        currentTerminal = terminal
                    ),
                    actions = listOf(
                        TerminalCommands.PerformUpdate(
                            availableUpdate = nextUpdate,
                            terminal = terminal
                        ),
                        ActivityTimelineActions.TaskBegan(ActivityTaskName.UPDATE_TERMINAL),
                        TerminalActions.ConnectingMessageUpdated(TerminalStatusMessage.UpdateMessages.PROCESSING_UPDATES.translated())
                    ))
            }

            // On a terminal in any other state the updates are only stored. releaseTerminal for a
            // completed transaction emits UpdatesAvailable again once the terminal is back to
            // CONNECTED.
            action.availableUpdates.isNotEmpty() -> StateMachineResult(
                state = state.copy(
                    currentTerminal = state.currentTerminal?.copy(
                        availableUpdates = action.availableUpdates
                    )
                )
            )

            // An empty list while a transaction is parked means the terminal cannot reach the
            // version it needs, so the start fails without releasing the terminal. Any other case
            // is ignored.
            action.availableUpdates.isEmpty() && state.shouldTransactWithRequest != null -> {
                StateMachineResult(
                    state = state,
                    actions = listOf(
                        TransactionCommands.StartTransactionFailed(
                            TransactionErrorDetails.StartTransactionFailed(
                                    releaseTerminal = false,
                                    userDescription = Messages.Error.TERMINAL_DOES_NOT_HAVE_REQUIRED_VERSION
                            )
                        )
                    )
                )
            }

            else -> StateMachineResult(state)
        }
    }

    /**
     * Handles the end of one update: records the outcome, then applies the next update or returns
     * the terminal to CONNECTED and settles any parked transaction.
     */
    private fun updateFinished(
        state: TerminalStateData,
        action: TerminalActions.UpdateFinished
    ): StateMachineResult<TerminalStateData> {

        val endPerformingUpdateTask = ActivityTimelineActions.TaskEnded(ActivityTaskName.UPDATE_TERMINAL)

        val currentTerminal = state.currentTerminal
        val updates = currentTerminal?.availableUpdates
        // True only when there is a terminal whose update list still has a head to match the
        // finished update.
        val stillHasUpdatesToDo = currentTerminal != null &&
                updates != null &&
                updates.firstOrNull() != null

        val expectedAvailableUpdate = when {
            stillHasUpdatesToDo -> {
                updates!!.first()
            }
            else -> {
                null
            }
        }

        // The outcome is processed only while the terminal is UPDATING and an update is still
        // listed. Otherwise the else branch reports a failed UpdateFinished.
        return if (state.currentTerminal?.state == TerminalState.UPDATING && expectedAvailableUpdate != null) {

            // Sent for every outcome in this branch, with the action's own update, success flag
            // and error text.
            val commonActions = listOf(TerminalCommands.UpdateFinished(action.availableUpdate, action.wasSuccessful, action.errorMessage))

            // Success and failure are tracked as different events. A failure also sends its error
            // text, or "UNKNOWN" when there is none.
            val segmentAction = if (action.wasSuccessful) {
                SegmentCommands.TrackEvent(
                    Events.TERMINAL_UPDATE_FINISHED,
                    mapOf("serialNumber" to state.currentTerminal!!.serialNumber)
                )

            } else {
                SegmentCommands.TrackEvent(
                    Events.TERMINAL_UPDATE_FAILED,
                    mapOf(
                        "serialNumber" to state.currentTerminal!!.serialNumber,
                        "error" to (action.errorMessage ?: "UNKNOWN")
                    )
                )
            }

            // Actions are ordered as: tracking event, a debug log upload on failure, the
            // UpdateFinished command, and UpdatesFailed when a failed update was a forced one.
            // UpdatesFailed then disconnects the terminal and reports a connection error.
            var actionList: List<Action> = listOf(segmentAction)

            if (!action.wasSuccessful) {
                actionList = actionList + LoggingCommands.UploadCurrentBillIdLog(LogLevel.DEBUG)
            }
            actionList = actionList + commonActions
            if (!action.wasSuccessful && state.currentTerminal?.terminalInfo?.forceUpgradeCheck == true) {
                actionList = actionList + TerminalActions.UpdatesFailed(errorMessage = action.errorMessage ?: "UNKNOWN")
            }

            val newState = if(action.wasSuccessful) {
                // A success drops the finished head of the list. For example, with two updates
                // listed, the first success leaves one and keeps forceUpgradeCheck as it was. The
                // second success starts from a list of size 1, leaves an empty list and sets the
                // flag to false.
                val updatesList = state.currentTerminal!!.availableUpdates!!.drop(1)

                        // the forced update check is only kept while further updates remain
                        val keepForceUpgradeCheck = (state.currentTerminal.availableUpdates!!.size != 1) &&
                            (state.currentTerminal.terminalInfo != null)

                        // Only the terminal info's forced-check flag and the update list change;
                        // the terminal's state stays UPDATING until one of the branches below sets
                        // it.
                        val withConnectedState =
                            state.currentTerminal.copy(
                                terminalInfo = state.currentTerminal.terminalInfo?.copy(
                                    forceUpgradeCheck = if (keepForceUpgradeCheck) {
                                        state.currentTerminal.terminalInfo!!.forceUpgradeCheck
                                    } else {
                                        false
                                    }
                                ),
                                availableUpdates = updatesList
                            )

                        withConnectedState
            } else {
                // A failure clears every remaining update, so no further update is attempted and
                // the flow goes to the finishing branches below with forceUpgradeCheck unchanged.
                val withFailedUpdateState =
                    state.currentTerminal!!.copy(
                        availableUpdates = null
                    )
                withFailedUpdateState
            }

            // Null when the list was cleared by a failure or emptied by the last success.
            val nextUpdate = newState.availableUpdates?.firstOrNull()

            // Another update is waiting: the terminal stays UPDATING with it marked as being
            // applied, it is performed, and the updating status message is set again.
            if(nextUpdate != null)
            {
                StateMachineResult(
                    state = state.copy(
                        currentTerminal = newState.copy(
                            currentlyApplyingUpdate = nextUpdate
                        )
                    ),
                    actions = actionList + listOf(
                        TerminalCommands.PerformUpdate(nextUpdate, newState),
                        TerminalActions.ConnectingMessageUpdated(TerminalStatusMessage.UpdateMessages.PROCESSING_UPDATES.translated())
                    )
                )
            } else {
                // No update is left. In all three cases below the terminal goes back to CONNECTED
                // with no update in progress, its info is refreshed with UpdateTerminalInfo, and
                // the UPDATE_TERMINAL task ends.
                when {
                    // A failed forced update with a parked transaction fails that start with the
                    // required-version message, without releasing the terminal.
                    state.shouldTransactWithRequest != null && newState.terminalInfo?.forceUpgradeCheck == true && !action.wasSuccessful -> {
                        StateMachineResult(
                            state = state.copy(
                                currentTerminal = newState.copy(
                                    state = TerminalState.CONNECTED,
                                    statusMessage = TerminalStatusMessage.CONNECTED.translated(),
                                    currentlyApplyingUpdate = null)
                            ),
                            actions = actionList + listOf(
                                TerminalActions.UpdateTerminalInfo(newState.manufacturer),
                                TransactionCommands.StartTransactionFailed(
                                    errorDetails = TransactionErrorDetails.StartTransactionFailed(
                                        releaseTerminal = false,
                                        userDescription = Messages.Error.TERMINAL_DOES_NOT_HAVE_REQUIRED_VERSION
                                    )
                                ),
                                endPerformingUpdateTask
                            )
                        )
                    }

                    // A parked transaction is restarted with its stored parameters and tipping
                    // config, either after success or after a failure that was not forced. The
                    // request stays parked until startTransaction clears or replaces it.
                    state.shouldTransactWithRequest != null -> {
                        StateMachineResult(
                            state = state.copy(
                                currentTerminal = newState.copy(
                                    state = TerminalState.CONNECTED,
                                    statusMessage = TerminalStatusMessage.CONNECTED.translated(),
                                    currentlyApplyingUpdate = null)
                            ),
                            actions = actionList + listOf(
                                TerminalActions.UpdateTerminalInfo(newState.manufacturer),
                                TerminalActions.StartTransaction(
                                    amountInCents = state.shouldTransactWithRequest!!.amount,
                                    transactionType = state.shouldTransactWithRequest!!.transactionType,
                                    clientTransactionUUID = state.shouldTransactWithRequest!!.clientTransactionUUID,
                                    currency = state.shouldTransactWithRequest!!.currency,
                                    initiatedBy = state.shouldTransactWithRequest!!.initiatedBy,
                                    tippingCfg = state.shouldTransactWithRequest!!.tipData!!.tippingCfg,
                                    metadata = state.shouldTransactWithRequest!!.metadata
                                ),
                                endPerformingUpdateTask
                            )
                        )
                    }

                    else -> {
                        // No transaction is waiting, so the terminal just returns to CONNECTED.
                        StateMachineResult(
                            state = state.copy(
                                currentTerminal = newState.copy(
                                    state = TerminalState.CONNECTED,
                                    statusMessage = TerminalStatusMessage.CONNECTED.translated(),
                                    currentlyApplyingUpdate = null
                                )
                            ),
                            actions = actionList + listOf(
                                TerminalActions.UpdateTerminalInfo(newState.manufacturer),
                                endPerformingUpdateTask
                            )
                        )
                    }
                }
            }
        }
        else {
            // Reached when the terminal is not UPDATING or has no update listed. State is left
            // unchanged, logs are uploaded, and the update is reported as failed whatever the
            // action said, with a default message when the action had none.
            StateMachineResult(
                state = state,
                actions = listOf(
                    LoggingCommands.UploadCurrentBillIdLog(LogLevel.DEBUG),
                    TerminalCommands.UpdateFinished(
                        availableUpdate = action.availableUpdate,
                        wasSuccessful = false,
                        errorMessage = action.errorMessage
                            ?: "Update finished but we no longer had a valid terminal."
                    ),
                    endPerformingUpdateTask
                )
            )

        }
    }

    /**
     * The parked request is always cleared. With nothing parked, a NoTransactionToFail error is
     * raised with ignoreFallbackUIError true. Otherwise the parked request is reported as
     * cancelled by the app, with the error message or an empty string when it has none.
     */
    private fun failTransaction(state: TerminalStateData, action: TerminalActions.FailTransaction): StateMachineResult<TerminalStateData> =
        StateMachineResult(
            state = state.copy(shouldTransactWithRequest = null),
            actions = if(state.shouldTransactWithRequest == null) {
                listOf(
                    TransactionActions.TransactionErrorOccurred(
                        errorDetails = TransactionErrorDetails.NoTransactionToFail(action.error.message.rem(Messages.Error.NO_TRANSACTION_TO_FAIL), null),
                        terminalManufacturer =  state.currentTerminal?.manufacturer,
                        ignoreFallbackUIError = true
                    )
                )
            }
            else {
                listOf(
                    TerminalCommands.TransactionRequestCancelled(
                        terminal = state.currentTerminal,
                        errorDetails = Cancelled.ByApp(action.error.message.orEmpty()),
                        transactRequest = state.shouldTransactWithRequest!!
                    )
                )
            }
        )
    /**
     * Cancels whatever stage the transaction is in, checking in order: tip entry on the terminal,
     * a parked request, then a transaction already running.
     */
    private fun cancelTransaction(state: TerminalStateData, action: TerminalActions.CancelTransaction): StateMachineResult<TerminalStateData> =
        when {
            // During tip entry the request is kept and marked isAbortTipping.
            // tipAmountValueResolved then drops it, instead of restarting it, once the tip step
            // ends after the AbortTipEntry command. The status message shows that the tip request
            // is being aborted.
            state.currentTerminal?.state == TerminalState.BUSY_TIP_ENTRY -> StateMachineResult(
                state = state.copy(
                    currentTerminal = state.currentTerminal?.copy(
                        statusMessage = Messages.Internal.ABORTING_TIP_REQUEST
                    ),
                    shouldTransactWithRequest = state.shouldTransactWithRequest?.copy(
                        tipData = state.shouldTransactWithRequest!!.tipData.copy(
                            isAbortTipping = true
                        )
                    )
                ),
                actions = listOf(
                    TerminalCommands.AbortTipEntry("Tip request aborted by a merchant")
                )
            )
            // A parked request that has not reached the terminal is dropped and reported as
            // cancelled by the app with the action's message.
            state.shouldTransactWithRequest != null -> StateMachineResult(
                state = state.copy(shouldTransactWithRequest = null),
                actions = listOf(
                    TerminalCommands.TransactionRequestCancelled(
                        terminal = state.currentTerminal,
                        errorDetails = Cancelled.ByApp(action.message),
                        transactRequest = state.shouldTransactWithRequest!!
                    )
                )
            )
            else -> StateMachineResult(
                state = state.copy(shouldTransactWithRequest = null),
                actions = listOf(
                    TransactionActions.AbortTransaction(
                        error = TerminalError.Unknown(-action.message, null))
                )
            )
        }

    /**
     * Used for transaction errors and for start failures that ask to release the terminal. Only a
     * BUSY or BUSY_TIP_ENTRY terminal is returned to CONNECTED, and in that case the parked
     * request is cleared too; every other state is left as it is.
     */
    private fun releaseTerminal(state: TerminalStateData): StateMachineResult<TerminalStateData> =
        when (state.currentTerminal?.state) {
            TerminalState.BUSY,
            TerminalState.BUSY_TIP_ENTRY -> StateMachineResult(
                state.copy(
                    currentTerminal = state.currentTerminal!!.copy(
                        state = TerminalState.CONNECTED,
                        statusMessage = TerminalStatusMessage.CONNECTED.translated()
                    ),
                    shouldTransactWithRequest = null
                ),
            )
            else -> StateMachineResult(state)
    }

    /**
     * Handles a completed transaction. The completion actions are emitted in every case: running
     * tasks end at the current time, debug data for the completed transaction is requested, and
     * logs are uploaded under the transaction's client id at a level chosen from its final state.
     */
    private fun releaseTerminal(state: TerminalStateData, command: TransactionCommands.TransactionCompleted): StateMachineResult<TerminalStateData> {
        val completionActions: List<Action> = listOf(
            ActivityTimelineActions.EndAllRunningTasks(Logger.currentTimeMillis),
            ActivityTimelineActions.GetCompletedTransactionDebugData(
                transaction = command.transaction,
                terminal = command.terminal,
            ),
            LoggingCommands.UploadLogs(
                logUUID = command.transaction.clientTransactionId,
                logLevel = LogLevel.logLevelForTransactionState(command.transaction.state)
            )
        )
        // A busy terminal is released as in the other releaseTerminal. Updates held back while it
        // was busy are sent again through UpdatesAvailable, and because the returned state already
        // has the terminal CONNECTED, updatesAvailable can start applying them.
        return when (state.currentTerminal?.state) {
            TerminalState.BUSY,
            TerminalState.BUSY_TIP_ENTRY -> StateMachineResult(
                state.copy(
                    currentTerminal = state.currentTerminal!!.copy(
                        state = TerminalState.CONNECTED,
                        statusMessage = TerminalStatusMessage.CONNECTED.translated()
                    ),
                    shouldTransactWithRequest = null
                ),
                if(!state.currentTerminal!!.availableUpdates.isNullOrEmpty()){
                    completionActions + TerminalActions.UpdatesAvailable(
                        availableUpdates = state.currentTerminal!!.availableUpdates!!)
                }else{
                    completionActions
                }
            )
            else -> StateMachineResult(state, completionActions)
        }
    }

    /**
     * Builds a tracking event with the terminal's serial number, manufacturer and model, or
     * "terminal" set to "None" when there is no terminal.
     */
    internal fun segmentCommand(
        event: String,
        terminal: Terminal?,
        description: String? = null): SegmentCommands.TrackEvent {
        val trackEvent = SegmentCommands.TrackEvent(
            event,
            if (terminal == null) {
                mapOf("terminal" to "None")
            } else {
                mapOf(
                    "serialNumber" to terminal.serialNumber,
                    "manufacturer" to terminal.manufacturer.toString(),
                    "model" to terminal.model.toString()
                )
            }
        )
        // A description is added under the "error" key. For example, a null terminal with
        // description "timeout" gives {"terminal": "None", "error": "timeout"}.
        return description?.let {
            trackEvent.copy(data = trackEvent.data + ("error" to it))
        } ?: trackEvent
    }

    /**
     * Runs terminalFunction with the current terminal. When there is none, the state is returned
     * unchanged together with the given fallback actions.
     */
    private fun withNonNullCurrentTerminal(
            state: TerminalStateData,
            nullTerminalActions: List<Action>,
            terminalFunction: (Terminal) -> StateMachineResult<TerminalStateData>): StateMachineResult<TerminalStateData> {
        val activeTerminal = state.currentTerminal ?: return StateMachineResult(state, nullTerminalActions)
        return terminalFunction(activeTerminal)
    }

    /**
     * Records a discovered terminal and connects to it when a pairing or a connect-next request is
     * waiting for one.
     */
    private fun terminalAvailable(
        state: TerminalStateData,
        availableTerminal: TerminalActions.TerminalAvailable
    ): StateMachineResult<TerminalStateData> {

        // Adds or replaces the map entry under the terminal's address, so discovering the same
        // address twice keeps only the latest terminal.
        val newState = state.copy(
            availableTerminals = state.availableTerminals.toMap() + mapOf(
                availableTerminal.terminal.address to availableTerminal.terminal
            )
        )
        return when {
            // The terminal being paired has shown up again. It replaces the current terminal and a
            // connection is started to it.
            state.currentTerminal?.state == TerminalState.PAIRING && state.currentTerminal!!.address == availableTerminal.terminal.address -> {
                StateMachineResult(
                    state = newState.copy(
                            currentTerminal = availableTerminal.terminal
                    ),
                    actions = listOf(
                        TerminalActions.ConnectTerminal(
                            address = availableTerminal.terminal.address,
                            manufacturer = availableTerminal.terminal.manufacturer
                        )
                    )
                )
            }
            // A waiting connect-next request takes this terminal, whatever its address, and clears
            // the flag so only one terminal is connected this way.
            state.connectNextAvailableTerminal -> StateMachineResult(
                state = newState.copy(
                        currentTerminal = availableTerminal.terminal,
                        connectNextAvailableTerminal = false
                ),
                actions = listOf(
                    TerminalActions.ConnectTerminal(
                        address = availableTerminal.terminal.address,
                        manufacturer = availableTerminal.terminal.manufacturer
                    )
                )
            )
            else -> StateMachineResult(newState)
        }
    }

    /**
     * Starts connecting, or pairing, to the terminal at the given address.
     */
    private fun connectTerminal(
        state: TerminalStateData,
        action: TerminalActions.ConnectTerminal
    ): StateMachineResult<TerminalStateData> {

        // Refuses to connect while the current terminal is in any state other than DISCONNECTED or
        // PAIRED. With no current terminal the connection goes ahead.
        if(state.currentTerminal?.state != null &&
            state.currentTerminal.state != TerminalState.DISCONNECTED &&
            state.currentTerminal.state != TerminalState.PAIRED){
            return StateMachineResult(
                state = state,
                actions = listOf(
                    TerminalCommands.StartingConnectionFailed(
                        "Could not connect to terminal with address ${action.address}, " +
                                "because we are already active on a terminal"
                    )
                )
            )
        }

        // An address not in the map gets a placeholder marked as paired with the action's
        // identifier, so it never needs pairing first.
        val knownTerminal = state.availableTerminals[action.address] ?: Terminal(
            address = action.address,
            serialNumber = "Unknown",
            manufacturer = action.manufacturer,
            model = TerminalModel.UNKNOWN,
            isPaired = true,
            identifier = action.identifier
        )

        // Pairing is needed only when the manufacturer requires it and the terminal is not yet
        // paired.
        val requiresPairing = knownTerminal.manufacturer.requirePairing && !knownTerminal.isPaired

        // connectionAttempted is what the any-terminal loop uses to skip this terminal next time.
        // The old connectionError is cleared so a fresh attempt starts without it.
        val terminal = knownTerminal.copy(
            state = if (requiresPairing) TerminalState.PAIRING else TerminalState.CONNECTING,
            connectionError = null,
            connectionAttempted = true
        )

        // The terminal is stored in the map and as current. Both paths stop searching, but only
        // the direct connection begins the CONNECT_TERMINAL task, which terminalConnected ends.
        return StateMachineResult(
            state = state.copy(
                availableTerminals = state.availableTerminals + mapOf(
                    action.address to terminal
                ),
                currentTerminal = terminal
            ),
            actions = if (requiresPairing) {
                listOf(
                    TerminalActions.StopSearching(),
                    TerminalCommands.PairTerminal(terminal)
                )
            } else {
                listOf(
                    ActivityTimelineActions.TaskBegan(ActivityTaskName.CONNECT_TERMINAL),
                    TerminalActions.StopSearching(),
                    TerminalCommands.ConnectTerminal(terminal)
                )
            }
        )
    }

    /**
     * Handles failed updates; the state itself is never changed here.
     */
    private fun updatesFailed(
        state: TerminalStateData,
        updatesFailed: TerminalActions.UpdatesFailed): StateMachineResult<TerminalStateData> {
        val listOfActions = mutableListOf<Action>()
        // A failed forced update disconnects the terminal, uploads logs and raises a connection
        // error with the forced-update message. Any other failure only uploads logs at debug
        // level.
        if(state.currentTerminal?.terminalInfo?.forceUpgradeCheck == true){
            listOfActions.addAll(listOf(
                TerminalActions.DisconnectTerminal(),
                LoggingCommands.UploadCurrentBillIdLog(LogLevel.DEBUG),
                TerminalActions.ConnectionError(
                    errorMessage = Messages.Error.forcedUpdateFailed(updatesFailed.errorMessage)
                ))
            )
        } else {
            listOfActions.add(LoggingCommands.UploadCurrentBillIdLog(LogLevel.DEBUG))
        }

        return StateMachineResult(state = state, actions = listOfActions)
    }

    /**
     * Asks the connected terminal for its key check values; without a current terminal the
     * connection is reported as invalid instead.
     */
    private fun handleGetKeyCheckValues(
        state: TerminalStateData,
        action: TerminalActions.GetKeyCheckValues
    ): StateMachineResult<TerminalStateData> {
        return if (state.currentTerminal == null) {
            StateMachineResult(
                state,
                listOf(
                    TerminalCommands.StartingConnectionFailed("Connection finished with invalid terminal")
                )
            )
        } else {
            // The request is tracked with the terminal's serial number and model, and a GET_KCV
            // timeline task begins; handleGotKeyCheckValues ends that task.
            val segment = SegmentCommands.TrackEvent(
                Events.GET_KCV_STARTED,
                mapOf(
                    "serialNumber" to state.currentTerminal.serialNumber,
                    "model" to state.currentTerminal.model.toString()
                )
            )
            // requestingKCV stays true until GotKeyCheckValues arrives with a current
            // terminal.
            StateMachineResult(
                state = state.copy(requestingKCV = true),
                actions = listOf(
                    ActivityTimelineActions.TaskBegan(ActivityTaskName.GET_KCV),
                    segment,
                    TerminalCommands.GetKeyCheckValues(state.currentTerminal)
                )
            )
        }
    }


    /**
     * Stores the key check values and decides what follows the connection: resume a parked
     * transaction, check for forced updates, or nothing.
     */
    private fun handleGotKeyCheckValues(
        state: TerminalStateData,
        action: TerminalActions.GotKeyCheckValues
    ): StateMachineResult<TerminalStateData> {
        return if (state.currentTerminal == null) {
            StateMachineResult(
                state,
                listOf(
                    TerminalCommands.StartingConnectionFailed("Connection finished with invalid terminal")
                )
            )
        } else {
            // The keys are stored only on the current terminal; the map entry under its address
            // keeps its previous keys.
            val updatedTerminal = state.currentTerminal.copy(
                keys = action.keys
            )
            val newState = state.copy(
                currentTerminal = updatedTerminal,
                requestingKCV = false
            )
            val segment = SegmentCommands.TrackEvent(
                Events.GET_KCV_ENDED,
                mapOf(
                    "serialNumber" to updatedTerminal.serialNumber,
                    "model" to updatedTerminal.model.toString()
                )
            )
            val endTask = ActivityTimelineActions.TaskEnded(ActivityTaskName.GET_KCV)
            // Null when the terminal has no info, which matches neither of the first two branches.
            // For example, with a parked request and no terminal info, only the task end and
            // tracking are emitted and the request stays parked.
            val forceUpgradeCheck = state.currentTerminal.terminalInfo?.forceUpgradeCheck

            when {
                // a pending transaction is restarted only when the terminal info rules out a forced update
                state.shouldTransactWithRequest != null && forceUpgradeCheck == false -> StateMachineResult(
                    state = newState,
                    actions = listOf(
                        endTask,
                        TerminalActions.StartTransaction(
                            amountInCents = state.shouldTransactWithRequest!!.amount,
                            transactionType = state.shouldTransactWithRequest!!.transactionType,
                            clientTransactionUUID = state.shouldTransactWithRequest!!.clientTransactionUUID,
                            currency = state.shouldTransactWithRequest!!.currency,
                            initiatedBy = state.shouldTransactWithRequest!!.initiatedBy,
                            tippingCfg = state.shouldTransactWithRequest!!.tipData!!.tippingCfg,
                            metadata = state.shouldTransactWithRequest!!.metadata
                        ),
                        segment
                    )
                )
                // A forced check runs whether or not a transaction is parked. The parked request
                // waits for updatesAvailable or updateFinished to fail it or restart it.
                forceUpgradeCheck == true -> StateMachineResult(
                    state = newState,
                    actions = listOf(
                        endTask,
                        segment,
                        TerminalCommands.CheckForUpdates(updatedTerminal)
                    )
                )
                else -> StateMachineResult(
                    state = newState,
                    actions = listOf(
                        endTask,
                        segment
                    )
                )
            }
        }
    }

    /**
     * Only a DISCONNECTED terminal loses its error text and gets the plain disconnected status
     * back; a terminal in any other state is returned as it is.
     */
    private fun Terminal.clearConnectionError() = if (state == TerminalState.DISCONNECTED) {
        copy(
            connectionError = null,
            statusMessage = TerminalStatusMessage.DISCONNECTED.translated()
        )
    } else {
        this
    }

    /**
     * Reads this machine's data out of the whole store map and returns the known terminals keyed
     * by address.
     */
    fun getAvailableTerminals(state: Map<String, StoreData>): Map<String, Terminal> = getStoreData(state).availableTerminals

    /**
     * Reads the current terminal from the whole store map, or null when none is selected.
     */
    fun getCurrentTerminal(state: Map<String, StoreData>): Terminal? = getStoreData(state).currentTerminal

}
