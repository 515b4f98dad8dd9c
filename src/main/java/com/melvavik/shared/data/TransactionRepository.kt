/*
 * Declares the card transaction contract. startTransaction takes an amount in minor units,
 * currency, tipping config and initiator and returns a LiveData of Transaction updates, which
 * getTransaction also exposes. Receipt fetch, HTML receipt, send receipt and last-transaction
 * lookup each return their own LiveData of DataResult.
 */
package com.melvavik.shared.data

import android.app.Activity
import androidx.lifecycle.LiveData
import com.melvavik.ono.common.models.TransactionInitiator
import com.melvavik.ono.common.modules.terminal.models.TippingCfg
import com.melvavik.ono.common.modules.transaction.enums.OnoCurrency
import com.melvavik.ono.common.modules.transaction.models.OnoTransactionLookupResult
import com.melvavik.ono.common.modules.transaction.models.Transaction
import com.melvavik.shared.data.api.receipt.SendReceiptRequest
import com.melvavik.shared.data.api.transaction.CoreTransactionLookupResult
import com.melvavik.shared.data.api.transaction.HtmlReceiptResponse
import com.melvavik.shared.data.api.transaction.SendReceiptResponse
import com.melvavik.shared.data.result.DataResult

interface TransactionRepository {
	fun startRepoListener(addListener: Boolean)
	fun getTransaction(): LiveData<DataResult<Transaction>>
	fun fetchReceipt(transactionId: String): LiveData<DataResult<CoreTransactionLookupResult>>
	fun sendReceipt(requestParams: SendReceiptRequest): LiveData<DataResult<SendReceiptResponse>>
	fun fetchHtmlReceipt(transactionId: String): LiveData<DataResult<HtmlReceiptResponse>>
	fun lookupLastTransaction(userId: String): LiveData<DataResult<OnoTransactionLookupResult>>
	/**
	 * Takes no id, unlike voidRejectTransaction and retryTransactionAuth, which take a
	 * clientTransactionId like the one passed to startTransaction.
	 */
	fun cancelTransaction()
	fun voidRejectTransaction(clientTransactionId: String)
	fun retryTransactionAuth(clientTransactionId: String)
	/**
	 * amountCents is in minor units, e.g. 2500 for 25.00. metadata and activity may be null.
	 */
	fun startTransaction(
		clientTransactionId: String,
		amountCents: Long,
		currency: OnoCurrency,
		tippingCfg: TippingCfg,
		initiator: TransactionInitiator,
		metadata: Map<String, String>?,
		activity: Activity?
	): LiveData<DataResult<Transaction>>

	/**
	 * The signature arrives as a Base64 string here, whereas PrintingRepository.startPrint takes a
	 * Bitmap.
	 */
	fun submitSignature(signatureBase64: String)

	/**
	 * Takes an Int position rather than one of the strings that getEMVApplicationList returns.
	 */
	fun selectEMVApplication(selected: Int)

	fun getEMVApplicationList(): List<String>
}
