/*
 * Defines the shared observable, parcelable shape of a transaction's UI state. Subclasses override
 * open members as vars whose setters notify bound views, while totalInCents and tipInCents are
 * final plain vars that subclasses inherit unchanged and that raise no change notice.
 */
package com.melvavik.payment_ui_sdk.presentation.binding.transaction

import android.os.Parcelable

import androidx.databinding.BaseObservable

import com.melvavik.ono.common.modules.transaction.enums.OnoCurrency
import com.melvavik.ono.common.modules.transaction.enums.PaymentType

abstract class ATransactionBinding : BaseObservable(), Parcelable {
    open val clientTransactionId: String? = null

    open val currency: OnoCurrency? = null

    open var paymentType: PaymentType? = null

    open var isCompleted: Boolean = false

    open val isAbortable: Boolean = false

    open var promptRemoveCard: Boolean = false

    open var shouldShowRetry: Boolean = false

    open val userDescription: String? = null

    var totalInCents: Long? = null

    var tipInCents: Int? = null
}
