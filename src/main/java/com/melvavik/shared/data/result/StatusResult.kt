/*
 * Defines a closed hierarchy of outcome values under three roots: Success, Loading, and Error,
 * which carries an optional message. Each domain group (API, Bluetooth, terminal, transaction, QR,
 * printing) adds an abstract result under Success and an abstract error under Error. Callers can
 * match either on the group or on the root. The DataResult extensions check only the root.
 */
package com.melvavik.shared.data.result

import com.melvavik.ono.common.localisation.Localise
import com.melvavik.ono.common.modules.print.enums.OnoPrinterStatus
import com.melvavik.ono.common.modules.transaction.models.ErrorDetails

sealed class StatusResult {

    open class Success: StatusResult()
    open class Loading: StatusResult()

    /**
     * error is open so that data subclasses can redeclare it as a constructor property, which puts
     * it into their equals and toString.
     */
    abstract class Error(open val error: String?): StatusResult()

    /// API errors
    abstract class ApiError(error: String): Error(error)
    data class ServerError(val code: Int, override val error: String): ApiError(error)
    data class NetworkError(override val error: String): ApiError(error)
    /**
     * Unlike its data-class siblings, this uses identity equality, so two instances with the same
     * message are not equal.
     */
    class UnknownError(error: String): ApiError(error)

    /// Bluetooth Result (/ Error)
    abstract class BluetoothResult: StatusResult.Success()
    abstract class BluetoothError(error: String): Error(error)
    data class BluetoothStatusUpdated(val enabled: Boolean): BluetoothResult()
    open class BluetoothStatusError(error: String): BluetoothError(error)

    /// Terminal Result (/ Error)
    abstract class TerminalResult: StatusResult.Success()
    abstract class TerminalError(error: String): Error(error)
    open class FoundTerminalsUpdated: TerminalResult()
    data class TerminalConnected(val serialNumber: String): TerminalResult()
    data class TipEntered(val tipAmount: Int): TerminalResult()
    open class UpdateConnectingToAvailableTerminal: TerminalResult()
    open class UpdateComplete: TerminalResult()
    open class UpdateError(error: String): TerminalError(error)
    open class TerminalUpdated(val serialNumber: String): TerminalResult()
    /**
     * It keeps its message as a plain field and extends TerminalResult, so it counts as Success
     * rather than Error.
     */
    open class TipEntryFailed(val error: String): TerminalResult()
    open class TerminalDisconnected(error: String): TerminalError(error)
    open class TerminalAddressNotFound(error: String): TerminalError(error)
    open class ConnectionErrorOccurred(error: String): TerminalError(error)

    /// Transaction Result (/ Error)
    abstract class TransactionResult: StatusResult.Success()
    abstract class TransactionError(error: String): Error(error)
    open class TransactionUpdated: TransactionResult()
    open class TransactionCompleted: TransactionResult()
    data class TransactionEMVSelection(val emvApplicationsList: List<String>?): TransactionResult()
    open class TransactionRequiresSignature: TransactionResult()
    open class TransactionRequiresUserToRetryOrQuit: TransactionResult()
    open class TransactionRetryingAuth: TransactionResult()
    open class TransactionShowAssurancePrompt: TransactionResult()
    open class TransactionStartFailed(error: String): TransactionError(error)
    /**
     * The second parameter is written fully qualified because the nested
     * StatusResult.TransactionError shadows the models type inside this class.
     */
    open class TransactionErrorState(
        error: String,
        val transactionError: com.melvavik.ono.common.modules.transaction.models.TransactionError?
    ): TransactionError(error)
    open class LastTransactionCompleted: TransactionResult()
    /**
     * The message is fixed at construction. It uses userDescription when the details and that
     * field are non-null; otherwise it uses the localised transactionErrors_failed string, with
     * "Transaction Failed" as the default.
     */
    open class LastTransactionError(val transactionError: ErrorDetails?): TransactionError(
        error = transactionError?.userDescription ?: Localise.string("transactionErrors_failed", "Transaction Failed")
    )

    open class LastTransactionNotFound(val transactionError: ErrorDetails?): TransactionError(
        error = transactionError?.userDescription
            ?: Localise.string("transactionErrors_transaction_not_found", "Transaction not found")
    )

    /**
     * QR results and errors nest under the transaction groups, so matching on TransactionResult or
     * TransactionError also catches QR cases.
     */
    abstract class QRTransactionResult: TransactionResult()
    abstract class QRTransactionError(error: String): TransactionError(error)
    open class QRTransactionUpdated: QRTransactionResult()
    data class PresentQRTransaction(val code: String): QRTransactionResult()
    open class QRTransactionCompleted: QRTransactionResult()
    open class QRTransactionErrorState(
        error: String,
        val transactionError: com.melvavik.ono.common.modules.transaction.models.TransactionError?
    ): QRTransactionError(error)
    open class QRTransactionStartFailed(error: String): QRTransactionError(error)

    /// Printing Result (Loading, Error)
    open class Printing: Loading()
    open class PrintingError(error: String): Error(error)

    /// Printing Result (Success)
    open class PrintingResult: Success()
    open class PrinterAvailable: Success()

    /// Printer status
    open class PrinterBusy: Loading()
    open class CheckingStatus: Loading()
    /**
     * status is a plain constructor parameter, not a property, so the instance does not keep it.
     */
    open class PrinterError(error: String, status: OnoPrinterStatus): Error(error)

    open class RemoveCard: Success()
}
