package com.melvavik.shared.data

import com.melvavik.shared.data.api.refund.RefundAuthRequest
import com.melvavik.shared.data.api.refund.RefundInfo

interface RefundRepository {
	/**
	 * A null result means no RefundInfo came back for transactionId.
	 */
	fun refundTransaction(transactionId: String, authRequest: RefundAuthRequest): RefundInfo?
}
