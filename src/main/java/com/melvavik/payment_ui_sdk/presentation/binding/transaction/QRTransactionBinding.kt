/*
 * Holds observable UI state for a QR-code payment. It mirrors the card binding but adds a QR
 * state, the QR code text and the switch transaction id. Each setter stores the value, then calls
 * notifyPropertyChanged with the field's BR id so bound views refresh that field.
 * clientTransactionId and transactionId are plain properties that raise no notice.
 */
package com.melvavik.payment_ui_sdk.presentation.binding.transaction

import android.os.Parcel
import android.os.Parcelable

import androidx.databinding.library.baseAdapters.BR

import com.melvavik.ono.common.modules.qr.enums.QRTransactionState
import com.melvavik.ono.common.modules.transaction.enums.OnoCurrency
import com.melvavik.payment_ui_sdk.data.result.ReceiptInfo

class QRTransactionBinding : ATransactionBinding() {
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

    override var currency: OnoCurrency? = null
        set(value) {
            field = value
            notifyPropertyChanged(BR.currency)
        }

    override var clientTransactionId: String? = null

    var transactionId: String? = null

    var state: QRTransactionState? = null
        set(value) {
            field = value
            notifyPropertyChanged(BR.state)
        }

    /**
     * Filled by TransactionConverter from the transaction's payment info, and stays null when any
     * part of that chain is missing.
     */
    var qrCode: String? = null
        set(value) {
            field = value
            notifyPropertyChanged(BR.qrCode)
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
     * Writes only a marker int of 1, so no field value travels in the parcel.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)
    }

    companion object CREATOR : Parcelable.Creator<QRTransactionBinding> {
        override fun createFromParcel(parcel: Parcel): QRTransactionBinding? {
            // A nonzero marker gives a new instance with default values, and a 0 gives null, so a
            // parcel round trip yields an empty binding.
            return if (parcel.readInt() == 0) null else QRTransactionBinding()
        }

        override fun newArray(size: Int): Array<QRTransactionBinding?> {
            return arrayOfNulls(size)
        }
    }
}
