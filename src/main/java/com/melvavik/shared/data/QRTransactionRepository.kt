/*
 * Declares the QR payment flow: startTransaction takes an amount in cents, currency and initiator
 * and returns observable QRTransaction updates, getQRTransaction exposes the same type, and
 * cancelTransaction takes no id.
 */
package com.melvavik.shared.data

import androidx.lifecycle.LiveData
import com.melvavik.ono.common.models.TransactionInitiator
import com.melvavik.ono.common.modules.qr.models.QRTransaction
import com.melvavik.ono.common.modules.transaction.enums.OnoCurrency
import com.melvavik.shared.data.result.DataResult

interface QRTransactionRepository {
	fun startRepoListener(addListener: Boolean)
	fun getQRTransaction(): LiveData<DataResult<QRTransaction>>
	fun startTransaction(
		clientTransactionId: String,
		amountCents: Long,
		currency: OnoCurrency,
		initiator: TransactionInitiator,
		metadata: Map<String, String>?,
	): LiveData<DataResult<QRTransaction>>

	fun cancelTransaction()
}
