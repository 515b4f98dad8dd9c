package com.melvavik.shared.data

import com.melvavik.shared.data.api.refund.RefundAuthRequest
import com.melvavik.shared.data.api.refund.RefundInfo

interface RefundRepository {
	/**
	 * A failed call throws rather than returning a RefundInfo for transactionId.
	 */
	fun refundTransaction(transactionId: String, authRequest: RefundAuthRequest): RefundInfo
}
