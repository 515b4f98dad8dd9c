/*
 * Turns status results from the Bluetooth, terminal and transaction layers into view states that
 * screens can observe. Each handler method takes a DataResult, chooses a ViewState status of
 * SUCCESS, LOADING or ERROR from the kind of its result, and writes a converted binding into one
 * of three protected MediatorLiveData fields. Error branches also build an ErrorBinding, whose
 * type comes from two private mapping layers: status results to error categories, and error
 * details to TransactionErrorType values. Results that match no branch leave the live data
 * unchanged, so observers keep the last state. The handlers assign value directly, so they must be
 * called on the main thread.
 */
package com.melvavik.payment_ui_sdk.presentation.common

import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel

import com.melvavik.ono.common.bluetooth.listeners.BluetoothStatus
import com.melvavik.ono.common.bluetooth.models.BluetoothErrorDetails
import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.ono.common.modules.transaction.models.ATransaction
import com.melvavik.ono.common.modules.transaction.models.Cancelled
import com.melvavik.ono.common.modules.transaction.models.Declined
import com.melvavik.ono.common.modules.transaction.models.ErrorDetails
import com.melvavik.ono.common.modules.transaction.models.Http
import com.melvavik.ono.common.modules.transaction.models.Invalid
import com.melvavik.ono.common.modules.transaction.models.OnoTransactionLookupResult
import com.melvavik.ono.common.modules.transaction.models.RKIError
import com.melvavik.ono.common.modules.transaction.models.SwitchReject
import com.melvavik.ono.common.modules.transaction.models.TerminalError
import com.melvavik.ono.common.modules.transaction.models.TimedOut
import com.melvavik.ono.common.modules.transaction.models.TransactionErrorDetails
import com.melvavik.ono.common.modules.transaction.models.Unclassified
import com.melvavik.payment_ui_sdk.presentation.ViewState
import com.melvavik.payment_ui_sdk.presentation.binding.bluetooth.BluetoothBindingConverter
import com.melvavik.payment_ui_sdk.presentation.binding.bluetooth.BluetoothStatusBinding
import com.melvavik.payment_ui_sdk.presentation.binding.terminal.TerminalBinding
import com.melvavik.payment_ui_sdk.presentation.binding.terminal.TerminalConverter
import com.melvavik.payment_ui_sdk.presentation.binding.transaction.ATransactionBinding
import com.melvavik.payment_ui_sdk.presentation.binding.transaction.TransactionConverter
import com.melvavik.payment_ui_sdk.screens.error.data.ErrorBinding
import com.melvavik.payment_ui_sdk.screens.error.data.ErrorType
import com.melvavik.payment_ui_sdk.screens.error.data.TerminalErrorType
import com.melvavik.payment_ui_sdk.screens.error.data.TransactionErrorType
import com.melvavik.shared.data.result.DataResult
import com.melvavik.shared.data.result.StatusResult
import com.melvavik.shared.extensions.TAG

import timber.log.Timber

/**
 * Subclasses feed repository results into the protected handlers and expose the underlying live
 * data to screens; the base class holds no state of its own beyond these three fields.
 */
abstract class BaseViewModel : ViewModel() {

    /**
     * These are the mutable MediatorLiveData, so subclasses can add sources or post values
     * directly.
     */
    protected val _bluetoothStatus = MediatorLiveData<ViewState<BluetoothStatusBinding>>()

    /**
     * Written only by handleTerminalResult; a TerminalError result sets ERROR status while keeping
     * any terminal data that came with it.
     */
    protected val _terminal = MediatorLiveData<ViewState<TerminalBinding>>()

    /**
     * Shared by handleLastTransactionResult and handleTransactionResult, so whichever handler runs
     * last decides what observers see.
     */
    protected val _transaction = MediatorLiveData<ViewState<ATransactionBinding>>()

    /**
     * Maps a terminal status result to the error category shown on the error screen; only
     * handleTerminalResult calls it.
     */
    private fun getTerminalErrorType(result: StatusResult.TerminalError): TerminalErrorType {
        // TerminalAddressNotFound and every unlisted subtype both yield TERMINAL_CONNECTION, so a
        // new TerminalError kind falls back to a connection error unless a branch is added here.
        return when (result) {
            is StatusResult.UpdateError -> TerminalErrorType.UPDATE_FAILED
            is StatusResult.TerminalAddressNotFound -> TerminalErrorType.TERMINAL_CONNECTION
            is StatusResult.TipEntryFailed -> TerminalErrorType.TERMINAL_PIN_ENTRY
            else -> TerminalErrorType.TERMINAL_CONNECTION
        }
    }

    /**
     * Picks a category from the kind of transaction failure, unwrapping nested error details where
     * the result carries them and handing those to the ErrorDetails overload.
     */
    private fun getTransactionErrorTypeFromDetails(
        result: StatusResult.TransactionError
    ): TransactionErrorType {
        // Start failures have no details to inspect and map straight to FAILED; the error-state
        // and last-transaction variants delegate, and any other subtype gives UNKNOWN.
        return when (result) {
            is StatusResult.QRTransactionStartFailed -> TransactionErrorType.FAILED
            is StatusResult.TransactionStartFailed -> TransactionErrorType.FAILED
            is StatusResult.QRTransactionErrorState -> {
                // A null transactionError passes null to the overload, where it matches no type
                // check and ends as UNKNOWN.
                getTransactionErrorTypeFromDetails(result.transactionError?.errorDetails)
            }
            is StatusResult.TransactionErrorState -> {
                getTransactionErrorTypeFromDetails(result.transactionError?.errorDetails)
            }
            is StatusResult.LastTransactionError -> {
                // Here transactionError is passed as it is, without reading errorDetails from it,
                // because the overload below takes ErrorDetails? directly.
                getTransactionErrorTypeFromDetails(result.transactionError)
            }
            is StatusResult.LastTransactionNotFound -> {
                getTransactionErrorTypeFromDetails(result.transactionError)
            }
            else -> TransactionErrorType.UNKNOWN
        }
    }

    /**
     * Maps an error detail to a TransactionErrorType, first by its family and then, for
     * SwitchReject, Http and TerminalError, by the subtype within it.
     */
    private fun getTransactionErrorTypeFromDetails(
        errorDetails: ErrorDetails?
    ): TransactionErrorType {
        // A null argument matches none of the is checks and returns UNKNOWN. For example,
        // SwitchReject.AuthorizationFailed matches the SwitchReject branch and then gives
        // SWITCH_UNAUTHORISED in the inner check.
        return when (errorDetails) {
            is Unclassified -> {
                TransactionErrorType.UNCLASSIFIED
            }
            is SwitchReject -> {
                // Only authorization failures and required terminal updates get their own
                // categories; every other switch rejection becomes the general SWITCH_REJECT.
                when (errorDetails) {
                    is SwitchReject.AuthorizationFailed -> {
                        TransactionErrorType.SWITCH_UNAUTHORISED
                    }
                    is SwitchReject.TerminalUpdateRequired -> {
                        TransactionErrorType.UPDATE_REQUIRED
                    }
                    else -> {
                        TransactionErrorType.SWITCH_REJECT
                    }
                }
            }
            is Cancelled -> {
                TransactionErrorType.CANCELLED
            }
            is TimedOut -> {
                TransactionErrorType.TIMED_OUT
            }
            is Http -> {
                // NoMerchantId is grouped with Unauthorized, so both show the same unauthorised
                // error, and any unlisted Http subtype falls back to HTTP.
                when (errorDetails) {
                    is Http.NoConnection,
                    is Http.ConnectionTimeout -> {
                        TransactionErrorType.HTTP_CONNECTION
                    }
                    is Http.NoMerchantId,
                    is Http.Unauthorized -> {
                        TransactionErrorType.HTTP_UNAUTHORISED
                    }
                    is Http.NotFound -> {
                        TransactionErrorType.HTTP_NOT_FOUND
                    }
                    is Http.InternalServerError -> {
                        TransactionErrorType.HTTP_INTERNAL
                    }
                    is Http.NotWhitelisted -> {
                        TransactionErrorType.HTTP_WHITE_LIST
                    }
                    is Http.IOError -> {
                        TransactionErrorType.HTTP_IOEXCEPTION
                    }
                    else -> {
                        TransactionErrorType.HTTP
                    }
                }
            }
            is TerminalError -> {
                // Disconnected, ReleasedConnection, DeviceReset and Queue all count as a lost
                // terminal. Timeout and PinTimeout reuse TIMED_OUT, the same category as the
                // top-level TimedOut family.
                when (errorDetails) {
                    is TerminalError.Disconnected,
                    is TerminalError.ReleasedConnection,
                    is TerminalError.DeviceReset,
                    is TerminalError.Queue -> {
                        TransactionErrorType.TERMINAL_DISCONNECTED
                    }
                    is TerminalError.Timeout -> {
                        TransactionErrorType.TIMED_OUT
                    }
                    is TerminalError.Busy -> {
                        TransactionErrorType.TERMINAL_BUSY
                    }
                    is TerminalError.UpdateFailed -> {
                        TransactionErrorType.TERMINAL_UPDATE
                    }
                    is TerminalError.CardRemoved -> {
                        TransactionErrorType.TERMINAL_CARD_REMOVED
                    }
                    is TerminalError.PinTimeout -> {
                        TransactionErrorType.TIMED_OUT
                    }
                    else -> {
                        TransactionErrorType.TERMINAL
                    }
                }
            }
            is TransactionErrorDetails -> {
                // ChargeDeclined shares DECLINED with the separate Declined family, and both QR
                // cancellation and QR rejection share TRANSACTION_ERROR_QR.
                if (errorDetails is TransactionErrorDetails.ChargeDeclined) {
                    TransactionErrorType.DECLINED
                } else if (errorDetails is TransactionErrorDetails.CancellingQrTransaction ||
                    errorDetails is TransactionErrorDetails.QrTransactionRejected
                ) {
                    TransactionErrorType.TRANSACTION_ERROR_QR
                } else {
                    TransactionErrorType.TRANSACTION_ERROR_DETAILS
                }
            }
            is Declined -> {
                TransactionErrorType.DECLINED
            }
            is Invalid -> {
                // Invalid details share the general TRANSACTION_ERROR_DETAILS category with
                // unlisted TransactionErrorDetails subtypes.
                TransactionErrorType.TRANSACTION_ERROR_DETAILS
            }
            is RKIError -> {
                TransactionErrorType.KEY_INJECTION
            }
            is BluetoothErrorDetails -> {
                // Every BluetoothErrorDetails subtype becomes BLUETOOTH_DISABLED, whatever its
                // cause.
                TransactionErrorType.BLUETOOTH_DISABLED
            }
            else -> {
                TransactionErrorType.UNKNOWN
            }
        }
    }

    /**
     * Publishes Bluetooth state to _bluetoothStatus. The data is converted with
     * BluetoothBindingConverter when present, and a null data gives a ViewState with null data.
     */
    protected fun handleBluetoothStatusResult(
        dataResult: DataResult<BluetoothStatus>
    ) {
        // Only the simple class name of the result is logged, not its data or message.
        Timber.tag(TAG()).d("handleBluetoothStatusResult ${dataResult.result?.javaClass?.simpleName}")
        when (dataResult.result) {
            is StatusResult.BluetoothResult -> {
                // A BluetoothResult counts as success even when data is null; observers then get
                // SUCCESS with no binding.
                this._bluetoothStatus.value =
                    ViewState(
                        /* status = */ ViewState.Status.SUCCESS,
                        /* data = */ dataResult.data?.let { data ->
                            BluetoothBindingConverter.fromData(data)
                        }
                    )
            }
            is StatusResult.Loading -> {
                // Loading keeps any data already in the result, so a screen can still show the
                // last known status while it waits.
                this._bluetoothStatus.value =
                    ViewState(
                        /* status = */
                        ViewState.Status.LOADING,
                        /* data = */
                        dataResult.data?.let { data ->
                            BluetoothBindingConverter.fromData(data)
                        }
                    )
            }
            is StatusResult.BluetoothError -> {
                // The Bluetooth error path does not use the mapping functions; the category is
                // fixed.
                this._bluetoothStatus.value =
                    ViewState(
                        /* status = */ ViewState.Status.ERROR,
                        /* data = */ dataResult.data?.let { data ->
                            BluetoothBindingConverter.fromData(data)
                        },
                        /* error = */ ErrorBinding().apply {
                            // Every BluetoothError is shown as Bluetooth being off, whichever
                            // error it carries.
                            type = ErrorType.TerminalError(TerminalErrorType.BLUETOOTH_OFF)
                            // The message comes from the error result itself, not from the
                            // Bluetooth data.
                            error = dataResult.result.error
                        }
                    )
            }
            else -> {}
        }
    }

    /**
     * Publishes the outcome of a last-transaction lookup to _transaction, using the
     * lookup-specific converter rather than TransactionConverter.fromData.
     */
    protected fun handleLastTransactionResult(
        dataResult: DataResult<OnoTransactionLookupResult>
    ) {
        Timber.tag(TAG()).d("handleLastTransactionResult ${dataResult.result?.javaClass?.simpleName}")
        when (dataResult.result) {
            is StatusResult.LastTransactionCompleted -> {
                // With no data the safe call skips the apply, so isCompleted is set only when a
                // binding actually exists.
                this._transaction.value =
                    ViewState(
                        /* status = */ ViewState.Status.SUCCESS,
                        /* data = */
                        dataResult.data?.let { data ->
                            TransactionConverter.bindingFromTransactionLookupData(data)
                        }?.apply {
                            this.isCompleted = true
                        }
                    )
            }
            is StatusResult.Loading -> {
                this._transaction.value =
                    ViewState(
                        /* status = */ ViewState.Status.LOADING,
                        /* data = */
                        dataResult.data?.let { data ->
                            TransactionConverter.bindingFromTransactionLookupData(data)
                        }
                    )
            }
            is StatusResult.LastTransactionError,
            is StatusResult.LastTransactionNotFound -> {
                // A lookup error and a missing transaction give the same ERROR state. They differ
                // only through the category the mapping derives from the result.
                this._transaction.value =
                    ViewState(
                        /* status = */ ViewState.Status.ERROR,
                        /* data = */
                        dataResult.data?.let { data ->
                            TransactionConverter.bindingFromTransactionLookupData(data)
                        },
                        /* error = */ ErrorBinding().apply {
                            // When data is present, the category is derived from the result and
                            // the payment type from the data. Without data, the category falls
                            // back to FAILED with a null payment type.
                            type = if (dataResult.data != null) {
                                ErrorType.TransactionError(
                                    getTransactionErrorTypeFromDetails(
                                        (dataResult.result as StatusResult.TransactionError)
                                    ),
                                    dataResult.data?.paymentType
                                )
                            } else {
                                ErrorType.TransactionError(
                                    TransactionErrorType.FAILED,
                                    null
                                )
                            }
                            // The message prefers the looked-up transaction's
                            // errorDetails.userDescription when data exists, and that value can
                            // still be null. Only with no data does it use the result's own error.
                            error = if (dataResult.data != null) {
                                dataResult.data?.errorDetails?.userDescription
                            } else {
                                (dataResult.result as StatusResult.TransactionError).error
                            }
                        }
                    )
            }
            else -> {}
        }
    }

    /**
     * Publishes terminal state to _terminal. Conversion through TerminalConverter happens in every
     * branch, so a terminal that arrives with an error still reaches the screen.
     */
    protected fun handleTerminalResult(
        dataResult: DataResult<Terminal>
    ) {
        Timber.tag(TAG()).d("handleTerminalResult ${dataResult.result?.javaClass?.simpleName}")
        when (dataResult.result) {
            is StatusResult.TerminalResult -> {
                // As with the other handlers, SUCCESS may carry null data when the result has no
                // terminal.
                this._terminal.value =
                    ViewState(
                        /* status = */ ViewState.Status.SUCCESS,
                        /* data = */
                        dataResult.data?.let { data ->
                            TerminalConverter.fromData(data)
                        }
                    )
            }
            is StatusResult.Loading -> {
                this._terminal.value =
                    ViewState(
                        /* status = */ ViewState.Status.LOADING,
                        /* data = */
                        dataResult.data?.let { data ->
                            TerminalConverter.fromData(data)
                        }
                    )
            }
            is StatusResult.TerminalError -> {
                // The category comes from getTerminalErrorType. For example, a TipEntryFailed
                // result gives TERMINAL_PIN_ENTRY.
                this._terminal.value =
                    ViewState(
                        /* status = */ ViewState.Status.ERROR,
                        /* data = */
                        dataResult.data?.let { data ->
                            TerminalConverter.fromData(data)
                        },
                        /* error = */ ErrorBinding().apply {
                            type = ErrorType.TerminalError(
                                getTerminalErrorType(dataResult.result)
                            )
                            // The message comes from the result, not from the terminal data.
                            error = dataResult.result.error
                        }
                    )
            }
            else -> {}
        }
    }

    /**
     * Publishes a running transaction to _transaction. Any ATransaction subtype is accepted and
     * converted with TransactionConverter.fromData, and flags on the binding tell the screen which
     * prompt to show.
     */
    protected fun <T : ATransaction> handleTransactionResult(
        dataResult: DataResult<T>
    ) {
        Timber.tag(TAG())
            .d("handleTransactionResult ${dataResult.result?.javaClass?.simpleName}")
        // A when expression takes the first branch that matches, so if a result belongs to more
        // than one checked type, the retry, remove-card and retrying-auth checks take priority
        // over the general TransactionResult branch.
        when (dataResult.result) {
            is StatusResult.TransactionRequiresUserToRetryOrQuit -> {
                this._transaction.value =
                    ViewState(
                        /* status = */ ViewState.Status.SUCCESS,
                        /* data = */
                        dataResult.data?.let { data ->
                            TransactionConverter.fromData(data)
                        }?.apply {
                            // A retry-or-quit result is still SUCCESS; the flag alone asks the
                            // screen to offer retry.
                            shouldShowRetry = true
                        }
                    )
            }
            is StatusResult.RemoveCard -> {
                this._transaction.value =
                    ViewState(
                        /* status = */
                        ViewState.Status.SUCCESS,
                        /* data = */
                        dataResult.data?.let { data ->
                            TransactionConverter.fromData(data)
                        }?.apply {
                            // Only promptRemoveCard is set here; shouldShowRetry keeps whatever
                            // value the converter gave it.
                            promptRemoveCard = true
                        }
                    )
            }
            is StatusResult.TransactionRetryingAuth -> {
                this._transaction.value =
                    ViewState(
                        /* status = */ ViewState.Status.SUCCESS,
                        /* data = */ dataResult.data?.let { data ->
                            TransactionConverter.fromData(data)
                        }?.apply {
                            // Retrying authorization clears the retry flag, so the choice is
                            // hidden while the retry is in progress.
                            shouldShowRetry = false
                        }
                    )
            }
            is StatusResult.TransactionResult -> {
                this._transaction.value =
                    ViewState(
                        /* status = */
                        ViewState.Status.SUCCESS,
                        /* data = */
                        dataResult.data?.let { data ->
                            TransactionConverter.fromData(data)
                        }?.apply {
                            // Only TransactionCompleted and QRTransactionCompleted mark the
                            // binding completed; every other TransactionResult kind sets
                            // isCompleted to false.
                            isCompleted = dataResult.result is StatusResult.TransactionCompleted ||
                                dataResult.result is StatusResult.QRTransactionCompleted
                        }
                    )
            }
            is StatusResult.Loading -> {
                // Loading keeps the converted in-progress transaction, so amounts and other
                // details stay visible while the screen waits.
                this._transaction.value =
                    ViewState(
                        /* status = */ ViewState.Status.LOADING,
                        /* data = */
                        dataResult.data?.let { data ->
                            TransactionConverter.fromData(data)
                        }
                    )
            }
            is StatusResult.TransactionError -> {
                // Errors keep any converted transaction data next to the ErrorBinding, so the
                // error screen can still show the transaction.
                this._transaction.value =
                    ViewState(
                        /* status = */
                        ViewState.Status.ERROR,
                        /* data = */
                        dataResult.data?.let { data ->
                            TransactionConverter.fromData(data)
                        },
                        /* error = */
                        ErrorBinding().apply {
                            // The category comes from the StatusResult overload. For example, a
                            // TransactionErrorState whose details are TerminalError.CardRemoved
                            // gives TERMINAL_CARD_REMOVED.
                            type = ErrorType.TransactionError(
                                getTransactionErrorTypeFromDetails(
                                    dataResult.result
                                ),
                                dataResult.data?.paymentType
                            )
                            // Unlike the lookup handler, this uses the result's own error even
                            // when data is present.
                            error = dataResult.result.error
                        }
                    )
            }
            else -> {}
        }
    }
}
