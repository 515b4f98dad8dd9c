/*
 * Simulates a terminal without hardware: each call logs canned status lines and dispatches the
 * actions a terminal would, with fixed outcomes such as an approved transaction, a tip of 100 and
 * empty key check values. Timing goes through mockDispatch, which waits on an SDK timer unless
 * isUnitTesting is set, in which case every step runs at once. In tests, a whole transaction's
 * actions are therefore dispatched before startTransaction returns.
 */
package com.melvavik.ono.common.datecs.service

import com.melvavik.ono.common.OnoSDK
import com.melvavik.ono.common.datecs.store.DatecsActions
import com.melvavik.ono.common.logging.Logger
import com.melvavik.ono.common.models.OnoPrintRequest
import com.melvavik.ono.common.modules.print.OnoPrinterActions
import com.melvavik.ono.common.modules.print.OnoPrinterService
import com.melvavik.ono.common.modules.print.enums.OnoPrinterStatus
import com.melvavik.ono.common.modules.print.models.OnoPrintResult
import com.melvavik.ono.common.modules.terminal.TerminalActions
import com.melvavik.ono.common.modules.terminal.enums.Manufacturer
import com.melvavik.ono.common.modules.terminal.enums.TerminalModel
import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.ono.common.modules.terminal.models.TerminalInfo
import com.melvavik.ono.common.modules.transaction.TransactionActions
import com.melvavik.ono.common.modules.transaction.enums.OnoCurrency
import com.melvavik.ono.common.modules.transaction.enums.TransactionState
import com.melvavik.ono.common.store.Action
import com.melvavik.ono.common.utils.Messages

/**
 * isUnitTesting defaults to true, so callers must pass false to get timer-driven delays.
 */
internal open class MockDatecsService(dispatch: (Action) -> Unit, private val isUnitTesting: Boolean = true) : DatecsServiceProtocol(dispatch), OnoPrinterService {
    val LOGGING_COMPONENT: String = "Datecs"
    val TAG = "MockDatecsService"

    companion object {
        /**
         * Connect reports this shared info whichever terminal it is given.
         */
        val terminalInfo = TerminalInfo("1231231234","Datecs","0.1","12",false,90,"0.1","0.1","1.0",null,null,false)
        val terminal = Terminal("PP1234567890","1234567890",Manufacturer.DATECS, TerminalModel.NEO, terminalInfo = terminalInfo)
    }

    override fun connect(terminal: Terminal) {
        Logger.d(TAG,"printer [X]", component = LOGGING_COMPONENT)
        Logger.d(TAG, "screen [OK]", component = LOGGING_COMPONENT)
        Logger.d(TAG, "keypad [OK]", component = LOGGING_COMPONENT)
        Logger.d(TAG, "tap interface [OK]", component = LOGGING_COMPONENT)
        Logger.d(TAG, "mag interface [OK]", component = LOGGING_COMPONENT)
        Logger.d(TAG, "icc interface [OK]", component = LOGGING_COMPONENT)
        // Pairs the caller's terminal with the fixed companion terminalInfo and a fixed string.
        dispatch(DatecsActions.TerminalConnected(terminal, terminalInfo, "1234567890"))
    }

    /**
     * Dispatches immediately, with no delay even outside unit tests.
     */
    override fun disconnect() =  dispatch(DatecsActions.TerminalDisconnected(null))

    // Runs the action after a delay, or straight away when unit testing.
    fun mockDispatch(runAfter:Long, action: () -> Unit) {
        // runAfter goes to the timer unchanged, and the action runs later in its callback, so the
        // caller returns first.
        if(!isUnitTesting)
            OnoSDK.timerFactory().startTimer(runAfter) { action() }
        else
            action()

    }

    /**
     * All arguments are ignored. Delays accumulate because each step is scheduled inside the
     * previous one: with the timer, "Awaiting Card" fires at 200, "Authorizing transaction" at
     * 1200 and the approval at 2200.
     */
    override fun startTransaction(transactionAmount: Long, transactionCurrency: OnoCurrency, clientTransactionId: String, tipAmountInCentsIncludedInAmount: Int, onoMerchantId: String, sdkMeta: String) {
        mockDispatch(200) {
            dispatch(TransactionActions.StatelessDescriptionUpdated("Awaiting Card"))

            // Scheduling from inside the earlier callback keeps the two description updates and
            // the completion in order.
            mockDispatch(1000) {
                dispatch(TransactionActions.StatelessDescriptionUpdated("Authorizing transaction"))
                mockDispatch(1000) {
                    dispatch(DatecsActions.TransactionCompleted(TransactionState.APPROVED, Messages.Info.DATECS_APPROVED.translated()))
                }
            }
        }
    }

    override fun requestTipAmount(transactionAmount: Long, transactionCurrency: OnoCurrency) {
        Logger.d(TAG, "Request TipAmount [OK]", component = LOGGING_COMPONENT)
        Logger.d(TAG, "TipAmount Provided = 100", component = LOGGING_COMPONENT)
        // Always 100, whatever amount or currency is passed.
        dispatch(TerminalActions.TipAmountValue(100))
    }

    override fun terminalUpdated(terminal: Terminal) = Logger.d(TAG,"Terminal Updated [OK]", component = LOGGING_COMPONENT)

    override fun transactionDismissed() = Logger.d(TAG,"Transaction Dismissed [OK]", component = LOGGING_COMPONENT)

    override fun getKeyCheckValues() {
        Logger.d(TAG,"get KCVs [OK]", component = LOGGING_COMPONENT)
        // The map is always empty.
        dispatch(TerminalActions.GotKeyCheckValues(emptyMap()))
    }

    override fun transactionResponse(onoTransactionResult: String?) = Logger.d(TAG,"Transaction Response: $onoTransactionResult", component = LOGGING_COMPONENT)

    /**
     * The OnoPrinterService overload dispatches nothing. Only the String overload below simulates
     * printing.
     */
    override fun printReceipt(printRequest: OnoPrintRequest){}

    override fun printReceipt(onoPrintRequest: String?) {
        // Dispatched before the delay, so the store always sees PrintStarted before PrintFinished,
        // even in tests.
        dispatch(OnoPrinterActions.PrintStarted)
        mockDispatch(200) {
            Logger.d(TAG,"Print Receipt . . . [OK]", component = LOGGING_COMPONENT)
            dispatch(OnoPrinterActions.PrintFinished(OnoPrintResult.Successful))
        }
    }

    /**
     * Always ends in Ready, 100 timer units later when not unit testing.
     */
    override fun checkPrinterStatus() {
        Logger.d(TAG,"Checking printer status", component = LOGGING_COMPONENT)
        mockDispatch(100) {
            Logger.d(TAG,"printer connected . .[OK]", component = LOGGING_COMPONENT)
            Logger.d(TAG,"printer heat . . . . [OK]", component = LOGGING_COMPONENT)
            Logger.d(TAG,"printer paper . . . .[OK]", component = LOGGING_COMPONENT)
            dispatch(OnoPrinterActions.PrinterStatus(OnoPrinterStatus.Ready))
        }
    }
}
