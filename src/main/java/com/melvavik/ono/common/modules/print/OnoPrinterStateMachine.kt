/*
 * Turns printer actions into a new PrinterStateData plus a list of follow-up commands, doing no
 * work itself apart from one log line. On InitialState it asks whether OnoPrinterCommandDriver is
 * present. A positive CommandDriverPresence reply queues CheckPrinterStatus, and the PrinterStatus
 * report that follows sets printerStatus. Print emits a PrintReceipt command only while the status
 * is Ready. PrintStarted and PrintFinished then move the job forward and store its result. Each
 * handler returns a copy and never mutates the incoming state.
 */
package com.melvavik.ono.common.modules.print

import com.melvavik.ono.common.logging.Logger
import com.melvavik.ono.common.models.OnoPrintRequest
import com.melvavik.ono.common.modules.print.enums.OnoPrinterStatus
import com.melvavik.ono.common.modules.print.models.OnoPrintResult
import com.melvavik.ono.common.store.Action
import com.melvavik.ono.common.store.StateMachine
import com.melvavik.ono.common.store.StateMachineResult
import com.melvavik.ono.common.store.StoreActions
import com.melvavik.ono.common.store.StoreCommands
import com.melvavik.ono.common.store.StoreData
import com.melvavik.ono.common.utils.Messages.Error

object OnoPrinterStateMachine : StateMachine<OnoPrinterStateMachine.PrinterStateData> {

    /**
     * The store data is cast once, then the action type picks the handler. Any action not listed
     * goes to unhandledOrIgnored, with OnoPrinterActions given as the group.
     */
    override fun consumeAction(storeData: StoreData, action: Action): StateMachineResult<PrinterStateData> {
        val anyStoreData = castStoreData(storeData)

        return when (action) {
            is StoreActions.InitialState -> checkPrinterCommandDriverPresence(
                state = anyStoreData
            )
            is StoreCommands.CommandDriverPresence -> isPrinterCommandDriverPresent(
                state = anyStoreData,
                action = action
            )
            is OnoPrinterActions.Print -> printReceipt(
                state = anyStoreData,
                action = action
            )
            is OnoPrinterActions.PrintStarted -> printStarted(
                state = anyStoreData,
                action = action
            )
            is OnoPrinterActions.PrintFinished -> printFinished(
                state = anyStoreData,
                action = action
            )
            is OnoPrinterActions.CheckPrinterStatus -> checkPrinterStatus(
                state = anyStoreData
            )
            is OnoPrinterActions.PrinterStatus -> printerStatus(
                state = anyStoreData,
                action = action
            )
            else -> unhandledOrIgnored(
                state = anyStoreData,
                action = action,
                mustHandleActionInGroup = OnoPrinterActions::class
            )
        }
    }

    /**
     * Leaves the state as it is and only emits a presence query for the printer driver. The reply
     * is handled by isPrinterCommandDriverPresent.
     */
    private fun checkPrinterCommandDriverPresence(state: PrinterStateData): StateMachineResult<PrinterStateData> {
        return StateMachineResult(
            state = state,
            commands = listOf(
                StoreActions.IsCommandDriverPresent(OnoPrinterCommandDriver::class)
            )
        )
    }

    private fun isPrinterCommandDriverPresent(state: PrinterStateData,
                                              action: StoreCommands.CommandDriverPresence): StateMachineResult<PrinterStateData> {

        // Replies about any other driver class return the state unchanged and emit no commands.
        if (action.commandDriverClass == OnoPrinterCommandDriver::class) {
            return if (action.isCommandDriverPresent) {
                StateMachineResult(
                    state = state.copy(isPrinterCommandDriverPresent = true),
                    commands = listOf(
                        OnoPrinterActions.CheckPrinterStatus
                    )
                )
            } else {
                // No status check is queued here, so the status stays NoDevice. Any later Print
                // then falls into the error branch of printReceipt.
                StateMachineResult(
                    state = state.copy(
                        isPrinterCommandDriverPresent = false,
                        printerStatus = OnoPrinterStatus.NoDevice
                    )
                )
            }
        } else {
            return StateMachineResult(state = state)
        }
    }

    /**
     * While the driver is not yet known to be present, the status still becomes CheckingStatus and
     * presence is queried first. A positive reply queues this check again, so it then goes
     * through. During that time printReceipt ignores new print requests.
     */
    private fun checkPrinterStatus(state: PrinterStateData): StateMachineResult<PrinterStateData> {
        return if (state.isPrinterCommandDriverPresent) {
            StateMachineResult(
                state = state.copy(
                    printerStatus = OnoPrinterStatus.CheckingStatus
                ),
                commands = listOf(
                    OnoPrinterCommands.CheckPrinterStatus
                )
            )
        } else {
            checkPrinterCommandDriverPresence(
                state = state.copy(printerStatus = OnoPrinterStatus.CheckingStatus)
            )
        }
    }

    /**
     * Every status report also sets the driver presence flag to true, whatever value was stored
     * before.
     */
    private fun printerStatus(state: PrinterStateData,
                              action: OnoPrinterActions.PrinterStatus): StateMachineResult<PrinterStateData> {
        return StateMachineResult(
            state = state.copy(
                isPrinterCommandDriverPresent = true,
                printerStatus = action.status
            )
        )
    }

    private fun printReceipt(state: PrinterStateData,
                             action: OnoPrinterActions.Print): StateMachineResult<PrinterStateData> {
        // Example: from Ready, the status becomes PrintRequested and the previous result is
        // cleared. A second Print before the job finishes hits the ignore branch. Any other status
        // (OutOfPaper, Busy, NoDevice, Unknown, PrintingComplete, OtherError and the rest) records
        // an Error result with code Int.MIN_VALUE and a message naming the status. In that case
        // the status is left unchanged and a fresh check is requested.
        return when (state.printerStatus) {
            OnoPrinterStatus.Ready -> StateMachineResult(
                state = state.copy(
                    printResult = null,
                    printerStatus = OnoPrinterStatus.PrintRequested
                ),
                commands = listOf(
                    OnoPrinterCommands.PrintReceipt(action.printRequest)
                )
            )
            OnoPrinterStatus.CheckingStatus,
            OnoPrinterStatus.PrintRequested,
            OnoPrinterStatus.Printing -> {
                // We already have ongoing print job, so let's ignore this
                ignorePrintRequest(state, action.printRequest)
            }
            else -> StateMachineResult(
                state = state.copy(printResult = OnoPrintResult.Error(
                    Int.MIN_VALUE,
                    Error.printerStatus(state.printerStatus)
                )),
                commands = listOf(
                    OnoPrinterCommands.CheckPrinterStatus
                )
            )
        }
    }

    /**
     * Only logs the request id; the state and commands are unchanged.
     */
    private fun ignorePrintRequest(state: PrinterStateData, printRequest: OnoPrintRequest): StateMachineResult<PrinterStateData> {
        Logger.d(TAG, "Ignoring the print request ${printRequest.id} because there's a currently ongoing print job")
        return StateMachineResult(state = state)
    }

    private fun printStarted(state: PrinterStateData,
                             action: OnoPrinterActions.PrintStarted): StateMachineResult<PrinterStateData> {
        return StateMachineResult(
            state = state.copy(
                printerStatus = OnoPrinterStatus.Printing
            )
        )
    }

    /**
     * The status check here is the command itself, not the CheckPrinterStatus action. So the
     * status stays Printing, which blocks new prints, until the PrinterStatus report replaces it.
     */
    private fun printFinished(state: PrinterStateData,
                             action: OnoPrinterActions.PrintFinished): StateMachineResult<PrinterStateData> {
        return StateMachineResult(
            state = state.copy(printResult = action.result),
            commands = listOf(
                OnoPrinterCommands.CheckPrinterStatus
            )
        )
    }

    /**
     * The defaults mean no driver, no result and Unknown status. A Print that arrives before any
     * status report therefore gets an error result.
     */
    data class PrinterStateData(
        val isPrinterCommandDriverPresent: Boolean = false,
        val printResult: OnoPrintResult? = null,
        val printerStatus: OnoPrinterStatus = OnoPrinterStatus.Unknown,
    ) : StoreData

    override val name = "Receipt"
    private const val TAG = "OnoSDK> ReceiptStateMachine>"
    override val initialState = PrinterStateData()
}
