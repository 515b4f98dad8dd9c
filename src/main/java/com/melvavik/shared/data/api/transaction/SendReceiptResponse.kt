/*
 * Response to a receipt send request: data may be null, and otherwise holds a sent flag and an
 * optional message.
 */
package com.melvavik.shared.data.api.transaction

import com.melvavik.shared.data.api.BaseResponse

@Suppress("PropertyName")
class SendReceiptResponse(val data: ReceiptSentData?) : BaseResponse() {
    data class ReceiptSentData(
        val receiptSent: Boolean,
        val message: String?
    )
}
