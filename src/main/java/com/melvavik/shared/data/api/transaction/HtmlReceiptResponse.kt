/*
 * Response whose nested data holds the receipt string, which may be null.
 */
package com.melvavik.shared.data.api.transaction

import com.melvavik.shared.data.api.BaseResponse

@Suppress("PropertyName")
class HtmlReceiptResponse(val data: ReceiptData) : BaseResponse() {
    data class ReceiptData(
        val receipt: String?
    )
}
