/*
 * Turns store actions into Datecs terminal commands and app-level terminal and transaction
 * actions, and keeps a small DatecsData state: the connected terminal, the current client
 * transaction id and the last authorization result. Generic terminal and transaction commands are
 * handled only when the terminal they concern is a Datecs one; otherwise they pass through with no
 * effect. A transaction starts with StartTransaction, which records the id and schedules a
 * response timeout. An AuthorizationResponse stores the result and schedules the timeout again.
 * TransactionCompleted cancels the timeout, reports the outcome and clears the transaction fields.
 * If the timeout fires first, it is turned into an error completion followed by a disconnect.
 */
package com.melvavik.ono.common.datecs.store

import com.melvavik.ono.common.bluetooth.enums.BluetoothBondState
import com.melvavik.ono.common.bluetooth.store.BluetoothActions
import com.melvavik.ono.common.datecs.DatecsUtils
import com.melvavik.ono.common.modules.terminal.TerminalActions
import com.melvavik.ono.common.modules.terminal.TerminalCommands
import com.melvavik.ono.common.modules.terminal.enums.Manufacturer
import com.melvavik.ono.common.modules.terminal.enums.TerminalModel
import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.ono.common.modules.timing.TimingCommands
import com.melvavik.ono.common.modules.transaction.TransactionActions
import com.melvavik.ono.common.modules.transaction.TransactionCommands
import com.melvavik.ono.common.modules.transaction.enums.IsoResponseCode
import com.melvavik.ono.common.modules.transaction.enums.TransactionState
import com.melvavik.ono.common.modules.transaction.models.TerminalError
import com.melvavik.ono.common.store.Action
import com.melvavik.ono.common.store.StateMachine
import com.melvavik.ono.common.store.StateMachineResult
import com.melvavik.ono.common.store.StoreData
import com.melvavik.ono.common.utils.Messages

/**
 * Stateless reducer: every handler returns a new DatecsData copy and a list of actions, and never
 * changes the data it was given.
 */
internal object DatecsStateMachine : StateMachine<DatecsData> {

    /**
     * Delay used for the ScheduleDispatch added when a transaction is started; the other constant
     * is used when the authorization response is sent back to the terminal.
     */
    private const val DATECS_START_TRANSACTION_TIMEOUT = 10_000L
    private const val DATECS_INTERACTION_TIMEOUT = 10_000L

    override val name = "Datecs"
    override val initialState: DatecsData = DatecsData()
    /**
     * Actions from the Datecs layer itself are trusted as they arrive. Shared terminal and
     * transaction commands go through givenIsDatecsTerminal. Any other action leaves the state
     * unchanged and produces no follow-up actions.
     */
    override fun consumeAction(storeData: StoreData, action: Action): StateMachineResult<DatecsData> {
        val datecsData = castStoreData(storeData)
        return when (action) {
            is DatecsActions.TransactionCompleted -> transactionCompleted(datecsData, action)
            is DatecsActions.TerminalConnected -> terminalConnected(datecsData, action)
            is DatecsActions.TerminalDisconnected -> terminalDisconnected(datecsData, action)
            is DatecsActions.TerminalConnectionFailed -> terminalConnectionFailed(datecsData, action)
            is DatecsActions.TransactionAuthorize -> transactionAuthorize(datecsData, action)
            is DatecsActions.TransactionResponseTimeout -> transactionResponseTimeout(datecsData, action)
            is BluetoothActions.DeviceDiscovered -> discoveredDevice(datecsData, action)
            is TransactionActions.AuthorizationResponse -> transactionProcessAuthorizationResponse(datecsData, action)
            is TransactionActions.AuthorizationFailed -> transactionProcessAuthorizationFailed(datecsData, action)
            is TransactionActions.StatelessDescriptionUpdated -> statelessDescriptionUpdated(datecsData, action)
            is TerminalCommands.ConnectTerminal -> connectTerminal(datecsData, action)
            is TerminalCommands.DisconnectTerminal -> disconnectTerminal(datecsData, action)
            is TerminalCommands.RequestTipAmount -> requestTipAmount(datecsData, action)
            is TerminalCommands.TerminalConnected -> terminalUpdated(datecsData, action)
            is TransactionCommands.StartTransaction -> startTransaction(datecsData, action)
            is TransactionCommands.TransactionDismissed -> transactionDismissed(datecsData, action)
            is TerminalCommands.GetKeyCheckValues -> handleGetKeyCheckValues(datecsData, action)
            else -> StateMachineResult(datecsData)
        }
    }

    /**
     * Only forwards the tip request to the Datecs layer when the command names a Datecs terminal;
     * the state stays as it is.
     */
    private fun requestTipAmount(
        datecsData: DatecsData,
        action: TerminalCommands.RequestTipAmount
    ): StateMachineResult<DatecsData> =
        datecsData.givenIsDatecsTerminal(action.terminal) {
            StateMachineResult(
                datecsData,
                listOf(
                    DatecsCommands.RequestTipAmount(
                        transactionCurrency = action.transactionCurrency,
                        transactionAmount = action.transactionAmount
                    )
                )
            )
        }

    /**
     * The client transaction id is kept so that transactionCompleted can report it in
     * CompletedScreenShownOnTerminal later. The timeout is keyed by the serial number of the
     * terminal currently connected, not the one in the command, and falls back to "unknown" when
     * nothing is connected. The cancel calls elsewhere build the key in the same way.
     */
    private fun startTransaction(
        datecsData: DatecsData,
        action: TransactionCommands.StartTransaction
    ): StateMachineResult<DatecsData> =
        datecsData.givenIsDatecsTerminal(action.terminal) {
            val newData = datecsData.copy(clientTransactionId = action.transaction.clientTransactionId)
            StateMachineResult(
                newData,
                listOf(
                    DatecsCommands.StartTransaction(
                        amountInCents = action.transaction.amountInCents,
                        currency = action.transaction.currency,
                        clientTransactionId = action.transaction.clientTransactionId,
                        tipAmountInCentsIncludedInAmount = action.transaction.tipAmountInCentsIncludedInAmount,
                        onoMerchantId = action.onoMerchantId,
                        sdkMeta = action.SDKMetaString
                    ),
                    TimingCommands.ScheduleDispatch(
                        DATECS_START_TRANSACTION_TIMEOUT,
                        DatecsActions.TransactionResponseTimeout(
                            datecsData.currentlyConnectedTerminal?.serialNumber ?: "unknown"
                        )
                    ),
                    TransactionActions.StatelessTransactionStarted()
                )
            )
        }

    /**
     * Gated on the connected terminal rather than on anything in the action. Dismissing while no
     * Datecs terminal is connected does nothing, and the stored transaction fields are then not
     * cleared.
     */
    private fun transactionDismissed(
        datecsData: DatecsData,
        action: TransactionCommands.TransactionDismissed
    ): StateMachineResult<DatecsData> =
        datecsData.givenIsDatecsTerminal(datecsData.currentlyConnectedTerminal) {
            StateMachineResult(
                datecsData.copy(
                    clientTransactionId = null,
                    transactionResult = null
                ),
                listOf(DatecsCommands.TransactionDismissed())
            )
        }

    /**
     * The state is not changed here; the terminal is recorded only when the Datecs layer reports
     * DatecsActions.TerminalConnected.
     */
    private fun connectTerminal(
        datecsData: DatecsData,
        action: TerminalCommands.ConnectTerminal
    ): StateMachineResult<DatecsData> =
        datecsData.givenIsDatecsTerminal(action.terminal) {
            StateMachineResult(
                datecsData,
                listOf(DatecsCommands.Connect(action.terminal))
            )
        }

    /**
     * Passes the terminal from the generic connected command on to the Datecs layer as
     * TerminalUpdated.
     */
    private fun terminalUpdated(
        datecsData: DatecsData,
        action: TerminalCommands.TerminalConnected
    ): StateMachineResult<DatecsData> =
        datecsData.givenIsDatecsTerminal(action.terminal) {
            StateMachineResult(
                datecsData,
                listOf(DatecsCommands.TerminalUpdated(action.terminal))
            )
        }

    /**
     * The connected terminal is cleared at once, before the Datecs layer confirms the disconnect.
     * Until that confirmation arrives, handlers gated on the connected terminal ignore their
     * actions.
     */
    private fun disconnectTerminal(
        datecsData: DatecsData,
        action: TerminalCommands.DisconnectTerminal
    ): StateMachineResult<DatecsData> =
        datecsData.givenIsDatecsTerminal(action.terminal) {
            StateMachineResult(
                datecsData.copy(currentlyConnectedTerminal = null),
                listOf(DatecsCommands.Disconnect())
            )
        }

    /**
     * Not gated on manufacturer, because the action comes from the Datecs layer. It records the
     * terminal, then publishes its serial number, its info, a model that is always NEO and finally
     * TerminalConnected, in that order.
     */
    private fun terminalConnected(
        datecsData: DatecsData,
        action: DatecsActions.TerminalConnected
    ): StateMachineResult<DatecsData> {
        return StateMachineResult(
            datecsData.copy(currentlyConnectedTerminal = action.terminal),
            listOf(
                TerminalActions.SerialNumberUpdated(serialNumber = action.serialNumber),
                TerminalActions.TerminalInfoUpdated(info = action.terminalInfo),
                TerminalActions.ModelUpdated(TerminalModel.NEO),
                TerminalActions.TerminalConnected()
            )
        )
    }

    /**
     * All three state fields are reset, so a transaction in progress is dropped without a
     * completion. The disconnect is reported with the DATECS manufacturer and the layer's message.
     */
    private fun terminalDisconnected(
        datecsData: DatecsData,
        action: DatecsActions.TerminalDisconnected
    ): StateMachineResult<DatecsData> {
        return StateMachineResult(
            datecsData.copy(
                clientTransactionId = null,
                transactionResult = null,
                currentlyConnectedTerminal = null
            ),
            listOf(
                TerminalActions.TerminalDisconnected(
                    Manufacturer.DATECS,
                    TerminalError.Disconnected(action.message)
                )
            )
        )
    }

    /**
     * The state is left as it is, so any terminal that was already connected stays recorded.
     */
    private fun terminalConnectionFailed(
        datecsData: DatecsData,
        action: DatecsActions.TerminalConnectionFailed
    ): StateMachineResult<DatecsData> {
        return StateMachineResult(
            datecsData,
            listOf(TerminalActions.ConnectionError(action.message))
        )
    }

    private fun transactionCompleted(
        datecsData: DatecsData,
        action: DatecsActions.TransactionCompleted
    ): StateMachineResult<DatecsData> {
        // A result carried by the action wins; otherwise the result stored by the last
        // AuthorizationResponse is reported. For example, if an AuthorizationResponse stored
        // result R and this action has a null result, R is sent on.
        val transactionResult = action.result ?: datecsData.transactionResult
        // The id for CompletedScreenShownOnTerminal is read from the data as it was before this
        // copy clears it. It becomes "unknown" if no StartTransaction set an id.
        return StateMachineResult(
            datecsData.copy(
                clientTransactionId = null,
                transactionResult = null
            ),
            listOf(
                TimingCommands.CancelScheduledDispatch(
                    DatecsActions.TransactionResponseTimeout(
                        datecsData.currentlyConnectedTerminal?.serialNumber ?: "unknown"
                    )
                ),
                TransactionActions.StatelessTransactionCompleted(
                    action.transactionState,
                    action.message,
                    transactionResult
                ),
                TransactionActions.CompletedScreenShownOnTerminal(
                    clientTransactionId = datecsData.clientTransactionId ?: "unknown",
                    transactionState = action.transactionState
                )
            )
        )
    }

    /**
     * A description update cancels the pending response timeout and changes nothing else. A later
     * AuthorizationResponse schedules a new timeout.
     */
    private fun statelessDescriptionUpdated(
        datecsData: DatecsData,
        action: TransactionActions.StatelessDescriptionUpdated
    ): StateMachineResult<DatecsData> {
        return StateMachineResult(
            datecsData,
            listOf(
                TimingCommands.CancelScheduledDispatch(
                    DatecsActions.TransactionResponseTimeout(
                        datecsData.currentlyConnectedTerminal?.serialNumber ?: "unknown"
                    )
                )
            )
        )
    }

    private fun discoveredDevice(
        datecsData: DatecsData,
        action: BluetoothActions.DeviceDiscovered
    ): StateMachineResult<DatecsData> {
        return if (DatecsUtils.isDatecsDevice(action.discoveredDevice)) {
            // Each prefix is stripped at most once, "PP" first, then "Neo-". For example,
            // "PPNeo-1234" becomes "Neo-1234" and then "1234". A device with no name yields null
            // and is not announced.
            val serialNumber = action.discoveredDevice.name
                ?.removePrefix("PP")
                ?.removePrefix("Neo-")
            if (serialNumber != null) {
                StateMachineResult(
                    datecsData,
                    listOf(
                        TerminalActions.TerminalAvailable(
                            Terminal(
                                address = action.discoveredDevice.address,
                                serialNumber = serialNumber,
                                manufacturer = Manufacturer.DATECS,
                                model = TerminalModel.NEO,
                                identifier = action.discoveredDevice.identifier,
                                isPaired = action.discoveredDevice.bondState == BluetoothBondState.STATE_PAIRED
                            )
                        )
                    )
                )
            } else {
                // Null here and below falls through to the elvis operator, which returns the data
                // unchanged with no actions.
                null
            }
        } else {
            null
        } ?: StateMachineResult(datecsData)
    }

    /**
     * Asks the Datecs layer for key check values only when the command targets a Datecs terminal.
     */
    private fun handleGetKeyCheckValues(
        datecsData: DatecsData,
        action: TerminalCommands.GetKeyCheckValues
    ): StateMachineResult<DatecsData> {
        return datecsData.givenIsDatecsTerminal(action.terminal) {
            StateMachineResult(
                datecsData,
                listOf(DatecsCommands.GetKeyCheckValues())
            )
        }
    }

    /**
     * Not gated on manufacturer. It reports the card presentation first, then hands the TLV data
     * on for authorization with the other two arguments left null.
     */
    private fun transactionAuthorize(
        datecsData: DatecsData,
        action: DatecsActions.TransactionAuthorize
    ): StateMachineResult<DatecsData> {
        return StateMachineResult(
            datecsData,
            listOf(
                TransactionActions.CardPresented(action.presentation),
                TransactionActions.AuthorizationData(action.tlv, null, null)
            )
        )
    }

    private fun transactionProcessAuthorizationResponse(
        datecsData: DatecsData,
        action: TransactionActions.AuthorizationResponse
    ): StateMachineResult<DatecsData> {
        return datecsData.givenIsDatecsTerminal(datecsData.currentlyConnectedTerminal) {
            // The raw code is passed to the fallback action as it is, even when it cannot be
            // mapped to an IsoResponseCode.
            val isoResponseCode = action.onoTransactionResult.isoResponseCode
            // False when the code is null or does not map to a known IsoResponseCode. True when
            // the mapped code is a fallback code, or is _65_ACCOUNT_LIMIT_EXCEEDED.
            val shouldFallback = action.onoTransactionResult.isoResponseCode
                ?.let { IsoResponseCode.maybeIsoResponseCodeFromCode(it) }
                ?.run { isOnoSwitchFallbackCode || this == IsoResponseCode._65_ACCOUNT_LIMIT_EXCEEDED }
                ?: false
            // The fallback action is only sent when the response code calls for it
            val actions = listOf<Action>(
                DatecsCommands.TransactionResponse(
                    DatecsUtils.trimmedAuthorizationResponseToJson(action.onoTransactionResult)
                ),
                TimingCommands.ScheduleDispatch(
                    DATECS_INTERACTION_TIMEOUT,
                    DatecsActions.TransactionResponseTimeout(
                        datecsData.currentlyConnectedTerminal?.serialNumber ?: "unknown"
                    )
                ),
                TransactionActions.StatelessTransactionFallback(isoResponseCode)
            ).filterNot {
                // Only the fallback action can be removed; the response and the rescheduled
                // timeout are always kept, in their original order.
                !shouldFallback && it is TransactionActions.StatelessTransactionFallback
            }
            // The result is stored so that a later TransactionCompleted without its own result can
            // still report it.
            StateMachineResult(
                datecsData.copy(
                    transactionResult = action.onoTransactionResult
                ),
                actions
            )
        }
    }

    /**
     * Clears the stored result, then emits an error TransactionCompleted before sending an empty
     * response to the terminal. This machine handles that completion itself, which cancels the
     * timeout and clears the transaction id.
     */
    private fun transactionProcessAuthorizationFailed(
        datecsData: DatecsData,
        action: TransactionActions.AuthorizationFailed
    ): StateMachineResult<DatecsData> {
        return datecsData.givenIsDatecsTerminal(datecsData.currentlyConnectedTerminal) {
            StateMachineResult(
                datecsData.copy(
                    transactionResult = null
                ),
                listOf(
                    DatecsActions.TransactionCompleted(
                        transactionState = TransactionState.ERROR,
                        message = Messages.Error.DATECS_AUTHORIZATION_FAILED.translated(),
                        result = null
                    ),
                    DatecsCommands.TransactionResponse(
                        onoTransactionResult = null
                    )
                )
            )
        }
    }

    /**
     * The serial number carried by the timeout is not compared with the connected terminal; any
     * timeout is acted on while a Datecs terminal is connected. Once disconnectTerminal or
     * terminalDisconnected has cleared the terminal, a late timeout is ignored.
     */
    private fun transactionResponseTimeout(
        datecsData: DatecsData,
        action: DatecsActions.TransactionResponseTimeout
    ): StateMachineResult<DatecsData> {
        return datecsData.givenIsDatecsTerminal(datecsData.currentlyConnectedTerminal) {
            // The error completion comes before Disconnect, so the outcome is reported while the
            // terminal is still recorded as connected.
            StateMachineResult(
                datecsData,
                listOf(
                    DatecsActions.TransactionCompleted(
                        transactionState = TransactionState.ERROR,
                        message = Messages.Error.TERMINAL_TIMEOUT_OCCURRED.translated(),
                        result = null
                    ),
                    DatecsCommands.Disconnect()
                )
            )
        }
    }

    /**
     * Runs the handler only for a non-null terminal whose manufacturer is DATECS. Otherwise it
     * returns the receiver unchanged with no actions, so a null or foreign terminal never causes
     * side effects.
     */
    private fun DatecsData.givenIsDatecsTerminal(
        terminal: Terminal?,
        function: (Terminal) -> StateMachineResult<DatecsData>
    ): StateMachineResult<DatecsData> {
        return terminal
            ?.takeIf { it.manufacturer == Manufacturer.DATECS }
            ?.let { function.invoke(it) }
            ?: StateMachineResult(this)
    }
}
