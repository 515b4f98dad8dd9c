package com.melvavik.shared.data.api.transaction

import com.melvavik.shared.data.api.BaseResponse

/**
 * Unlike the other responses here, this is a data class with generated equals and copy.
 */
@Suppress("PropertyName")
data class TransactionsResponse(val data: TransactionsLookupResult) : BaseResponse()
