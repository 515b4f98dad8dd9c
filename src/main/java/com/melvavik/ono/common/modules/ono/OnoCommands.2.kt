package com.melvavik.ono.common.modules.ono

import com.melvavik.ono.common.api.bodies.OnoChargeTransactionBody
import com.melvavik.ono.common.api.bodies.OnoFinalizationBody
import com.melvavik.ono.common.api.bodies.OnoRejectByClientIdBody
import com.melvavik.ono.common.models.SensitiveMap
import com.melvavik.ono.common.models.SensitiveString
import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.ono.common.modules.transaction.models.ErrorDetails
import com.melvavik.ono.common.modules.transaction.models.OnoTransactionLookupResult
import com.melvavik.ono.common.store.Command

class OnoCommands {
    /**
     * Plain class, unlike its siblings: equality is by identity and there is no copy().
     */
    class RefundTransaction(
        val chargeTransactionBody: OnoChargeTransactionBody,
        val bin: String?,
        val requestID: Int,
        val includeReceiptInfo: Boolean
    ) : Command.FullContentOnLog()

    data class PollChargeStatus(
        val clientTransactionId: String,
        val switchTransactionId: String,
        val requestID: Int,
        val sendAfterDelayMillis: Long,
        val includeReceiptInfo: Boolean
    ) : Command.FullContentOnLog()

    data class GetLastResponseByClientId(
        val clientTransactionId: String,
        val attempt: Int,
        val requestID: Int,
        val includeReceiptInfo: Boolean,
        val timeoutSeconds: Int
    ) : Command.FullContentOnLog()

    data class GetLastResponseByClientIdAfterPending(
        val clientTransactionId: String,
        val attempt: Int,
        val requestID: Int,
        val includeReceiptInfo: Boolean
    ) : Command.FullContentOnLog()

    data class RejectTransaction(
        val rejectionFinalizationBody: OnoFinalizationBody,
        val requestID: Int,
        val sendAfterDelayMillis: Long
    ) : Command.FullContentOnLog()

    data class RejectTransactionByClientId(
        val rejectionBody: OnoRejectByClientIdBody,
        val requestID: Int,
        val sendAfterDelayMillis: Long
    ) : Command.FullContentOnLog()

    /**
     * Logs only the terminal serial number and requestID, e.g. "ABC, requestID=7", keeping
     * rkiRequestData out of the log.
     */
    data class ProcessRkiServerRequest(
        val terminal: Terminal,
        val rkiRequestData: SensitiveMap,
        val requestID: Int
    ) : Command.ContentOmittedOnLogCommand(
        "${terminal.serialNumber}, requestID=$requestID"
    )

    data class ServiceNotReady(
        val errorDetails: ErrorDetails
    ) : Command.FullContentOnLog()

    /**
     * Data-class equality compares onComplete and onError by reference, so lookups for the same id
     * with different callbacks are unequal.
     */
    data class LookupTransactionByClientId(
        val clientTransactionId: String,
        val onoAuthToken: SensitiveString?,
        val onComplete: (OnoTransactionLookupResult) -> Unit,
        val onError: (ErrorDetails) -> Unit,
        val includeReceiptInfo: Boolean,
        val requestId: Int
    ) : Command.FullContentOnLog()

    /**
     * The log label is the serial number joined directly to the map's text, e.g. serial "ABC" with
     * requestID 7 and attempt 2 gives "ABC{requestID=7, attempt=2}"; rkiRequestData stays out of
     * it.
     */
    data class RetryRkiServerRequest(
        val terminal: Terminal,
        val rkiRequestData: SensitiveMap,
        val requestID: Int,
        val attempt: Int
    ) : Command.ContentOmittedOnLogCommand(
        terminal.serialNumber +
                mapOf(
                    "requestID" to requestID,
                    "attempt" to attempt
                )
    )
}
