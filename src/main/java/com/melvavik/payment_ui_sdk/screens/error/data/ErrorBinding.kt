package com.melvavik.payment_ui_sdk.screens.error.data

import android.os.Parcel
import android.os.Parcelable
import androidx.databinding.BaseObservable
import androidx.databinding.Bindable
import androidx.databinding.library.baseAdapters.BR

class ErrorBinding() : BaseObservable(), Parcelable {

    @get:Bindable
    var error: String? = null
        set(value) {
            field = value
            // Notifies BR.error so bound views refresh; the notification fires even when the value
            // is unchanged.
            notifyPropertyChanged(BR.error)
        }

    @get:Bindable
    var type: ErrorType? = null
        set(value) {
            field = value
            notifyPropertyChanged(BR.type)
        }

    /**
     * True only for transaction errors of these four kinds. Other types, including null, give
     * false.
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

    /**
     * A link is shown for transaction whitelist, terminal allocation and refund failure errors; a
     * null type gives false.
     */
    @Bindable
    fun isShowingLink(): Boolean {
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
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Writes only a presence marker. Error and type are not written, so a restored instance
        // starts with both null.
        dest.writeInt(1)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ErrorBinding?> = object : Parcelable.Creator<ErrorBinding?> {
            // A non-zero marker gives a fresh, empty ErrorBinding; zero gives null.
            override fun createFromParcel(source: Parcel): ErrorBinding? =
                if (source.readInt() != 0) ErrorBinding() else null

            override fun newArray(size: Int): Array<ErrorBinding?> = arrayOfNulls(size)
        }
    }

}
