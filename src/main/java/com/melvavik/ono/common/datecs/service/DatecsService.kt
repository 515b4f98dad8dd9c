package com.melvavik.ono.common.datecs.service

import com.melvavik.ono.common.OnoSDK
import com.melvavik.ono.common.datecs.enums.DatecsErrorCodes
import com.melvavik.ono.common.datecs.enums.DatecsMessageType
import com.melvavik.ono.common.datecs.models.DatecsMessagePacket
import com.melvavik.ono.common.datecs.models.DatecsPrintRequest
import com.melvavik.ono.common.datecs.service.datecs.IDatecsSDKServiceListener
import com.melvavik.ono.common.datecs.store.DatecsActions
import com.melvavik.ono.common.logging.Logger
import com.melvavik.ono.common.models.OnoPrintRequest
import com.melvavik.ono.common.models.SensitiveString
import com.melvavik.ono.common.modules.print.OnoPrinterActions
import com.melvavik.ono.common.modules.print.OnoPrinterService
import com.melvavik.ono.common.modules.print.enums.OnoPrinterStatus
import com.melvavik.ono.common.modules.print.models.OnoPrintResult
import com.melvavik.ono.common.modules.terminal.TerminalActions
import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.ono.common.modules.terminal.models.TerminalInfo
import com.melvavik.ono.common.modules.transaction.TransactionActions
import com.melvavik.ono.common.modules.transaction.enums.OnoCurrency
import com.melvavik.ono.common.modules.transaction.enums.PresentationMode
import com.melvavik.ono.common.modules.transaction.enums.TransactionState
import com.melvavik.ono.common.store.Action
import com.melvavik.ono.common.utils.Messages
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The Datecs service the module registers. Calls to the terminal go to [datecsSDKService] (the
 * Bluetooth service, or MockDatecsService on an emulator); what the terminal reports comes back
 * through [IDatecsSDKServiceListener] and is dispatched as the matching actions. It is also the
 * printer service for the terminal's printer.
 *
 * Messages from the terminal carry zero-terminated strings:
 * - ProgressResponse: description
 * - TransactionRequest: presentation mode (PresentationMode name), TLV data
 * - ChargeResponse: transaction state (TransactionState name), message
 * - TipResponse: tip amount in cents (empty when the tip entry failed)
 * - PrinterStatusResponse: Datecs error code (decimal)
 */
class DatecsService(
    dispatch: (Action) -> Unit,
    private val datecsSDKService: DatecsServiceProtocol,
) : DatecsServiceProtocol(dispatch), IDatecsSDKServiceListener, OnoPrinterService {
    val TAG = OnoSDK.loggingTag("datecs", "DatecsService")

    /** Set while a print request waits for the printer status that ends it. */
    private var printRequested = false

    override fun connect(terminal: Terminal) = datecsSDKService.connect(terminal)

    override fun disconnect() = datecsSDKService.disconnect()

    override fun startTransaction(
        transactionAmount: Long,
        transactionCurrency: OnoCurrency,
        clientTransactionId: String,
        tipAmountInCentsIncludedInAmount: Int,
        onoMerchantId: String,
        sdkMeta: String
    ) = datecsSDKService.startTransaction(
        transactionAmount,
        transactionCurrency,
        clientTransactionId,
        tipAmountInCentsIncludedInAmount,
        onoMerchantId,
        sdkMeta
    )

    override fun requestTipAmount(transactionAmount: Long, transactionCurrency: OnoCurrency) =
        datecsSDKService.requestTipAmount(transactionAmount, transactionCurrency)

    override fun terminalUpdated(terminal: Terminal) = datecsSDKService.terminalUpdated(terminal)

    override fun transactionDismissed() = datecsSDKService.transactionDismissed()

    override fun getKeyCheckValues() = datecsSDKService.getKeyCheckValues()

    override fun transactionResponse(onoTransactionResult: String?) =
        datecsSDKService.transactionResponse(onoTransactionResult)

    override fun printReceipt(printRequest: OnoPrintRequest) =
        printReceipt(Json.encodeToString(DatecsPrintRequest.fromOnoPrintRequest(printRequest)))

    override fun printReceipt(onoPrintRequest: String?) {
        printRequested = true
        datecsSDKService.printReceipt(onoPrintRequest)
    }

    override fun checkPrinterStatus() = datecsSDKService.checkPrinterStatus()

    override fun onBluetoothConnected(terminal: Terminal, terminalInfo: TerminalInfo, serialNumber: String) =
        dispatch(DatecsActions.TerminalConnected(terminal, terminalInfo, serialNumber))

    override fun onBluetoothConnectFailed(message: String) =
        dispatch(DatecsActions.TerminalConnectionFailed(message))

    override fun onBluetoothDisconnected() {
        printRequested = false
        dispatch(DatecsActions.TerminalDisconnected(null))
    }

    override fun onBluetoothMessage(message: DatecsMessagePacket) {
        val strings = message.toStringArray()
        when (message.command) {
            DatecsMessageType.ProgressResponse ->
                dispatch(TransactionActions.StatelessDescriptionUpdated(strings.getOrNull(0)))
            DatecsMessageType.TransactionRequest -> transactionRequest(strings)
            DatecsMessageType.ChargeResponse -> chargeResponse(strings)
            DatecsMessageType.TipResponse ->
                strings.getOrNull(0)?.toIntOrNull()
                    ?.let { dispatch(TerminalActions.TipAmountValue(it)) }
                    ?: dispatch(TerminalActions.TipRequestFailed("Tip entry failed on the terminal"))
            DatecsMessageType.PrinterStatusResponse -> printerStatusResponse(strings)
            else -> Logger.w(TAG, "Unexpected message from the terminal: ${message.command}")
        }
    }

    private fun transactionRequest(strings: Array<String>) {
        val presentationMode = strings.getOrNull(0)
            ?.let { mode -> PresentationMode.values().firstOrNull { it.name.equals(mode, true) } }
        val tlv = strings.getOrNull(1)?.takeIf { it.isNotEmpty() }
        when {
            presentationMode == null -> dispatch(
                DatecsActions.TransactionCompleted(TransactionState.ERROR, Messages.Error.DATECS_INVALID_PRESENTATION_MODE.translated())
            )
            tlv == null -> dispatch(
                DatecsActions.TransactionCompleted(TransactionState.ERROR, Messages.Error.DATECS_INVALID_AUTHORIZATION_PAYLOAD.translated())
            )
            else -> dispatch(DatecsActions.TransactionAuthorize(presentationMode, SensitiveString(tlv)))
        }
    }

    private fun chargeResponse(strings: Array<String>) {
        val transactionState = strings.getOrNull(0)
            ?.let { state -> TransactionState.values().firstOrNull { it.name.equals(state, true) } }
            ?: TransactionState.ERROR
        val message = strings.getOrNull(1)
            ?: if (transactionState == TransactionState.APPROVED) Messages.Info.DATECS_APPROVED.translated() else transactionState.name
        dispatch(DatecsActions.TransactionCompleted(transactionState, message))
    }

    private fun printerStatusResponse(strings: Array<String>) {
        val errorCode = DatecsErrorCodes.fromInt(strings.getOrNull(0)?.toIntOrNull() ?: DatecsErrorCodes.DatecsErrGeneral.value)
        val status = when (errorCode) {
            DatecsErrorCodes.DatecsErrNoError -> OnoPrinterStatus.Ready
            DatecsErrorCodes.DatecsErrBusy -> OnoPrinterStatus.Busy
            DatecsErrorCodes.DatecsErrNoPaper -> OnoPrinterStatus.OutOfPaper
            DatecsErrorCodes.DatecsErrTooHot -> OnoPrinterStatus.OverHeating
            DatecsErrorCodes.DatecsErrNoConnected -> OnoPrinterStatus.NoDevice
            DatecsErrorCodes.DatecsErrGeneral -> OnoPrinterStatus.Faulty
            else -> OnoPrinterStatus.OtherError(errorCode.value)
        }
        if (printRequested) {
            printRequested = false
            dispatch(
                OnoPrinterActions.PrintFinished(
                    if (errorCode == DatecsErrorCodes.DatecsErrNoError) OnoPrintResult.Successful
                    else OnoPrintResult.Error(errorCode.value, status)
                )
            )
        } else {
            dispatch(OnoPrinterActions.PrinterStatus(status))
        }
    }
}
