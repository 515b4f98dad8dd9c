/*
 * Exposes the current error message and its ErrorType to data-bound error screen views, and
 * notifies them on each change. It also derives visibility flags from the type on each call and
 * does not store them. Extension functions below map the same type to a tracking screen name and
 * to a name string for events. Parcelling writes only a marker int, and the creator builds a new
 * instance from that marker.
 */
package com.melvavik.payment_ui_sdk.screens.error.data

import android.os.Parcel
import android.os.Parcelable
import androidx.databinding.BaseObservable
import androidx.databinding.Bindable
import androidx.databinding.library.baseAdapters.BR
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper

class ErrorBinding() : BaseObservable(), Parcelable {

    @get:Bindable
    var error: String? = null
        set(value) {
            field = value
            // Signals only the error id, so bound views re-read just this property.
            notifyPropertyChanged(BR.error)
        }

    @get:Bindable
    var type: ErrorType? = null
        set(value) {
            field = value
            // Only the type id is signalled; the derived flags below are recomputed from type
            // whenever they are read.
            notifyPropertyChanged(BR.type)
        }

    /**
     * True only for a transaction error whose kind is DECLINED, FAILED, SWITCH_REJECT or
     * SWITCH_UNAUTHORISED. For example, CANCELLED gives false, and so does any other error class.
     * The explicit cast is needed because type is a mutable property, which Kotlin will not
     * smart-cast.
     */
    @Bindable
    fun isReceiptViewable(): Boolean =
        type is ErrorType.TransactionError &&
                (type as ErrorType.TransactionError).type in listOf(
            TransactionErrorType.DECLINED,
            TransactionErrorType.FAILED,
            TransactionErrorType.SWITCH_REJECT,
            TransactionErrorType.SWITCH_UNAUTHORISED,
        )

    @Bindable
    fun isShowingLink(): Boolean {
        // Binding type to a local lets each branch smart-cast. Null, ApiError and PrintError reach
        // else and give false.
        return when (val type = type) {
            is ErrorType.TransactionError -> type.type == TransactionErrorType.HTTP_WHITE_LIST
            is ErrorType.TerminalError -> type.type == TerminalErrorType.ALLOCATION
            is ErrorType.RefundError -> type.type == RefundErrorType.FAILED
            else -> false
        }
    }

    @Bindable
    fun isTransactionError(): Boolean = type is ErrorType.TransactionError

    override fun describeContents(): Int = 0
    /**
     * Writes only the marker 1; error and type are not written.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ErrorBinding?> = object : Parcelable.Creator<ErrorBinding?> {
            // A zero marker yields null, and any other value yields a new instance with both
            // properties null.
            override fun createFromParcel(source: Parcel): ErrorBinding? =
                if (source.readInt() != 0) ErrorBinding() else null

            override fun newArray(size: Int): Array<ErrorBinding?> = arrayOfNulls(size)
        }
    }

}

/**
 * ApiError has no branch, so it and a null type fall to GENERAL_ERROR.
 */
fun ErrorBinding.getEventScreenName(): TrackingHelper.ScreenName =
    when (val type = type) {
        is ErrorType.TransactionError -> type.getTransactionScreenName()
        is ErrorType.TerminalError -> type.getTerminalScreenName()
        is ErrorType.RefundError -> type.getRefundScreenName()
        is ErrorType.PrintError -> type.getPrintScreenName()
        else -> TrackingHelper.ScreenName.GENERAL_ERROR
    }

/**
 * Returns the constant name of the kind enum, e.g. TerminalErrorType.ALLOCATION gives
 * "ALLOCATION". RefundError and null give "General".
 */
fun ErrorBinding.getEventScreenNameValue(): String {
    return when (val type = type) {
        is ErrorType.TransactionError -> type.type.name
        is ErrorType.TerminalError -> type.type.name
        is ErrorType.ApiError -> type.type.name
        is ErrorType.PrintError -> type.type.name
        else -> "General"
    }

}

/**
 * Kinds without their own screen, such as SWITCH_REJECT or SWITCH_UNAUTHORISED, share the
 * failed-transaction screen.
 */
fun ErrorType.TransactionError.getTransactionScreenName(): TrackingHelper.ScreenName =
    when (type) {
        TransactionErrorType.FAILED -> TrackingHelper.ScreenName.TRANSACTION_ERROR_FAILED
        TransactionErrorType.DECLINED -> TrackingHelper.ScreenName.TRANSACTION_ERROR_DECLINED
        TransactionErrorType.CANCELLED -> TrackingHelper.ScreenName.TRANSACTION_ERROR_CANCELLED
        TransactionErrorType.BLUETOOTH_DISABLED -> TrackingHelper.ScreenName.TRANSACTION_ERROR_BLUETOOTH
        TransactionErrorType.TIMED_OUT -> TrackingHelper.ScreenName.TRANSACTION_ERROR_TIME_OUT
        TransactionErrorType.HTTP_CONNECTION -> TrackingHelper.ScreenName.TRANSACTION_ERROR_NETWORK
        TransactionErrorType.HTTP_WHITE_LIST -> TrackingHelper.ScreenName.TRANSACTION_ERROR_WHITELIST
        TransactionErrorType.TERMINAL_UPDATE -> TrackingHelper.ScreenName.TRANSACTION_ERROR_UPDATE
        else -> TrackingHelper.ScreenName.TRANSACTION_ERROR_FAILED
    }

/**
 * TERMINAL_CONNECTION, BLUETOOTH_TROUBLESHOOTING, TERMINAL_PIN_ENTRY and ALLOCATION all map to the
 * generic terminal screen.
 */
fun ErrorType.TerminalError.getTerminalScreenName(): TrackingHelper.ScreenName =
    when (type) {
        TerminalErrorType.BLUETOOTH_OFF -> TrackingHelper.ScreenName.TERMINAL_ERROR_BLUETOOTH
        TerminalErrorType.UPDATE_FAILED -> TrackingHelper.ScreenName.TERMINAL_ERROR_UPDATE
        else -> TrackingHelper.ScreenName.TERMINAL_ERROR
    }

/**
 * Exhaustive with no else, so a new RefundErrorType constant will not compile until it is mapped
 * here.
 */
fun ErrorType.RefundError.getRefundScreenName(): TrackingHelper.ScreenName =
    when (type) {
        RefundErrorType.FAILED -> TrackingHelper.ScreenName.REFUND_ERROR_FAILED
        RefundErrorType.CONNECTION -> TrackingHelper.ScreenName.REFUND_ERROR_CONNECTION
    }

/**
 * Every kind maps to PRINT_ERROR; listing them without else forces a compile error whenever a
 * constant is added.
 */
fun ErrorType.PrintError.getPrintScreenName(): TrackingHelper.ScreenName =
    when (type) {
        PrintErrorType.OTHER -> TrackingHelper.ScreenName.PRINT_ERROR
        PrintErrorType.NO_DEVICE -> TrackingHelper.ScreenName.PRINT_ERROR
        PrintErrorType.BUSY -> TrackingHelper.ScreenName.PRINT_ERROR
        PrintErrorType.OUT_OF_PAPER -> TrackingHelper.ScreenName.PRINT_ERROR
        PrintErrorType.OVERHEATED -> TrackingHelper.ScreenName.PRINT_ERROR
        PrintErrorType.FAULTY -> TrackingHelper.ScreenName.PRINT_ERROR
        PrintErrorType.UNKNOWN -> TrackingHelper.ScreenName.PRINT_ERROR
    }
