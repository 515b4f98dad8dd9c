/*
 * Handles a successful client-id lookup and ignores the HTTP code. It passes both parsing and the
 * callbacks to dispatchOnMain through LookupByClientIdParseTask. Because parsing happens inside
 * that task, a parse failure also reaches onError from there.
 */
package com.melvavik.ono.android.modules.ono.service

import com.melvavik.ono.android.api.responses.ApiTransactionResponseDTO
import com.melvavik.ono.common.dispatchOnMain
import com.melvavik.ono.common.modules.transaction.models.ErrorDetails
import com.melvavik.ono.common.modules.transaction.models.OnoTransactionLookupResult

internal class LookupByClientIdResponseHandler(
    private val onComplete: (OnoTransactionLookupResult) -> Unit,
    private val clientTransactionId: String,
    private val onError: (ErrorDetails) -> Unit
) : (Int, ApiTransactionResponseDTO) -> Unit {
    override fun invoke(code: Int, data: ApiTransactionResponseDTO) {
        dispatchOnMain(LookupByClientIdParseTask(onComplete, clientTransactionId, data, onError))
    }
}
