/*
 * Declares printing operations whose results come back as LiveData wrapped in DataResult rather
 * than as plain return values. checkPrinterStatus reports an OnoPrinterStatus, and startPrint
 * sends one receipt built from the receipt, merchant, transaction type and receipt type.
 */
package com.melvavik.shared.data

import android.graphics.Bitmap
import androidx.lifecycle.LiveData
import com.melvavik.ono.common.models.OnoMerchantInfo
import com.melvavik.ono.common.modules.print.enums.OnoPrinterStatus
import com.melvavik.ono.common.modules.print.enums.OnoReceiptType
import com.melvavik.ono.common.modules.print.models.OnoPrintResult
import com.melvavik.ono.common.modules.transaction.enums.TransactionType
import com.melvavik.ono.common.modules.transaction.models.OnoReceiptInfo
import com.melvavik.shared.data.result.DataResult

interface PrintingRepository {
	fun setPrinterStatusListener(addObserver: Boolean)

	/**
	 * Takes no arguments, unlike startPrint, so it carries no request id to tie a status to a
	 * particular print.
	 */
	fun checkPrinterStatus(): LiveData<DataResult<OnoPrinterStatus>>

	/**
	 * signatureBitmap and metadata may be null. The result arrives
	 * through the returned LiveData, not as a return value.
	 */
	fun startPrint(
		printRequestId: String,
		receiptInfo: OnoReceiptInfo,
		merchantInfo: OnoMerchantInfo,
		transactionType: TransactionType,
		printReceiptType: OnoReceiptType,
		signatureBitmap: Bitmap?,
		metadata: Map<String, String>?,
	): LiveData<DataResult<OnoPrintResult>>
}
