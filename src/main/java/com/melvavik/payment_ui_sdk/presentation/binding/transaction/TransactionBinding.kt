/*
 * Holds the observable UI state of a card transaction for data binding. Each overridden or added
 * property has a setter that stores the value and then calls notifyPropertyChanged with its
 * generated BR id, so bound views refresh that field alone. clientTransactionId is the exception
 * and raises no notice. TransactionConverter fills these fields from transaction data, and the
 * extension functions read state to answer common questions for the UI.
 */
package com.melvavik.payment_ui_sdk.presentation.binding.transaction

import android.os.Parcel
import android.os.Parcelable

import androidx.databinding.library.baseAdapters.BR

import com.melvavik.ono.common.modules.transaction.enums.CardPromptMode
import com.melvavik.ono.common.modules.transaction.enums.OnoCurrency
import com.melvavik.ono.common.modules.transaction.enums.PaymentType
import com.melvavik.ono.common.modules.transaction.enums.PresentationMode
import com.melvavik.ono.common.modules.transaction.enums.TransactionState
import com.melvavik.payment_ui_sdk.data.result.ReceiptInfo

class TransactionBinding : ATransactionBinding() {
    /**
     * Overrides the base's read-only property as a var so it can be set and observed.
     */
    override var isAbortable: Boolean = false
        set(value) {
            field = value
            notifyPropertyChanged(BR.isAbortable)
        }

    override var isCompleted: Boolean = false
        set(value) {
            field = value
            notifyPropertyChanged(BR.isCompleted)
        }

    override var clientTransactionId: String? = null

    /**
     * Overridden so that changes notify the view, which the base's plain var does not do.
     */
    override var paymentType: PaymentType? = null
        set(value) {
            field = value
            notifyPropertyChanged(BR.paymentType)
        }

    override var promptRemoveCard: Boolean = false
        set(value) {
            field = value
            notifyPropertyChanged(BR.promptRemoveCard)
        }

    override var shouldShowRetry: Boolean = false
        set(value) {
            field = value
            notifyPropertyChanged(BR.shouldShowRetry)
        }

    override var userDescription: String? = null
        set(value) {
            field = value
            notifyPropertyChanged(BR.userDescription)
        }

    override var currency: OnoCurrency? = null
        set(value) {
            field = value
            notifyPropertyChanged(BR.currency)
        }

    var state: TransactionState? = null
        set(value) {
            field = value
            notifyPropertyChanged(BR.state)
        }

    var cardPresentationMode: CardPromptMode? = null
        set(value) {
            field = value
            notifyPropertyChanged(BR.cardPresentationMode)
        }

    var type: PresentationMode? = null
        set(value) {
            field = value
            notifyPropertyChanged(BR.type)
        }

    var receiptInfo: ReceiptInfo? = null
        set(value) {
            field = value
            notifyPropertyChanged(BR.receiptInfo)
        }

    var amountInCents: Long? = null
        set(value) {
            field = value
            notifyPropertyChanged(BR.amountInCents)
        }

    var isBusy = false
        set(value) {
            field = value
            notifyPropertyChanged(BR.isBusy)
        }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Only a marker int of 1 is written, and no field value goes into the parcel.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)
    }

    companion object CREATOR : Parcelable.Creator<TransactionBinding> {
        override fun createFromParcel(parcel: Parcel): TransactionBinding? {
            // Any nonzero marker yields a fresh instance with default values, and a 0 yields null.
            // A round trip through a parcel therefore gives an empty binding.
            return if (parcel.readInt() == 0) null else TransactionBinding()
        }

        override fun newArray(size: Int): Array<TransactionBinding?> {
            return arrayOfNulls(size)
        }
    }
}

/**
 * True for both the in-progress and the finished abort states, and false when state is null.
 */
fun TransactionBinding.isTransactionAborting() = state == TransactionState.ABORTING || state == TransactionState.ABORTED

fun TransactionBinding.isTransactionInitializing() = state == TransactionState.INITIALIZING

fun TransactionBinding.isSubmittingSignature() = state == TransactionState.SUBMITTING_SIGNATURE
