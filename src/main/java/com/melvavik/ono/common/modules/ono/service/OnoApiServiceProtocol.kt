/*
 * Defines the contract for the payment API's network calls as an abstract Dispatcher built from a
 * dispatch function. Apart from tag, every method returns Unit, so results cannot come back as
 * return values. Only lookupTransactionByClientId takes explicit onComplete and onError callbacks.
 * The one concrete behaviour here is maybeDelayed, which either runs a function at once or
 * schedules it on a timer from OnoSDK, logging under the tag an implementation supplies for the
 * request.
 */
package com.melvavik.ono.common.modules.ono.service

import com.melvavik.ono.common.OnoSDK
import com.melvavik.ono.common.api.bodies.OnoChargeTransactionBody
import com.melvavik.ono.common.api.bodies.OnoFinalizationBody
import com.melvavik.ono.common.api.bodies.OnoLoginBody
import com.melvavik.ono.common.api.bodies.OnoRejectByClientIdBody
import com.melvavik.ono.common.api.bodies.OnoSignatureBody
import com.melvavik.ono.common.logging.Logger
import com.melvavik.ono.common.models.SensitiveMap
import com.melvavik.ono.common.models.SensitiveString
import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.ono.common.modules.transaction.enums.FinalizeState
import com.melvavik.ono.common.modules.transaction.enums.TransactionState
import com.melvavik.ono.common.modules.transaction.models.ErrorDetails
import com.melvavik.ono.common.modules.transaction.models.OnoTransactionLookupResult
import com.melvavik.ono.common.modules.transaction.models.Transaction
import com.melvavik.ono.common.store.Action
import com.melvavik.ono.common.store.Dispatcher

/**
 * The dispatch function goes straight to Dispatcher, so implementations inherit it rather than
 * storing their own.
 */
abstract class OnoApiServiceProtocol(dispatch: (Action) -> Unit) : Dispatcher(dispatch) {

    /**
     * Authorization and refund share this exact parameter list, including a nullable bin.
     */
    abstract fun authorizeTransaction(
        chargeTransactionBody: OnoChargeTransactionBody,
        bin: String?,
        requestID: Int,
        includeReceiptInfo: Boolean
    )

    abstract fun deviceLogin(deviceLoginBody: OnoLoginBody)

    abstract fun refundTransaction(
        chargeTransactionBody: OnoChargeTransactionBody,
        bin: String?,
        requestID: Int,
        includeReceiptInfo: Boolean
    )

    /**
     * Unlike authorize and refund, a charge takes no bin. It takes an optional auth token and a
     * millisecond delay instead.
     */
    abstract fun chargeTransaction(
        chargeTransactionBody: OnoChargeTransactionBody,
        requestID: Int,
        onoAuthToken: SensitiveString?,
        sendAfterDelayMillis: Long,
        includeReceiptInfo: Boolean
    )

    /**
     * This is one of two rejection paths. It is keyed by a client-id body, while rejectTransaction
     * below takes a finalization body.
     */
    abstract fun rejectTransactionByClientTransactionId(
        rejectionBody: OnoRejectByClientIdBody,
        requestID: Int,
        sendAfterDelayMillis: Long
    )

    abstract fun rejectTransaction(
        rejectionFinalizationBody: OnoFinalizationBody,
        requestID: Int,
        sendAfterDelayMillis: Long
    )

    abstract fun confirmTransaction(confirmationFinalizationBody: OnoFinalizationBody, requestID: Int, sendAfterDelayMillis: Long)

    /**
     * This has the same signature as retryRkiServerRequest, so each call carries the attempt
     * number along with the terminal and request map.
     */
    abstract fun postRkiRequest(terminal: Terminal, rkiRequestMap: SensitiveMap, requestID: Int, attempt: Int)

    abstract fun retryRkiServerRequest(terminal: Terminal, rkiRequestMap: SensitiveMap, requestID: Int, attempt: Int)

    abstract fun checkForUpdates(terminal: Terminal, requestID: Int)

    /**
     * The attempt parameter is passed through, but the method itself declares no retry limit.
     */
    abstract fun lookupTransactionAfterPending(
        clientTransactionId: String,
        attempt: Int,
        requestID: Int,
        includeReceiptInfo: Boolean
    )


    /**
     * The id is nullable, so implementations must accept null here.
     */
    abstract fun updateClientTransactionId(clientTransactionId: String?): Unit

    /**
     * Merchant identity, secret and base URL arrive through separate update calls, and there are
     * two clear calls; the secret stays wrapped in SensitiveString.
     */
    abstract fun merchantIdentityUpdated(id: String)

    abstract fun merchantSecretUpdated(secret: SensitiveString)

    abstract fun baseURLUpdated(baseUrl: String)

    abstract fun clearMerchant()

    abstract fun clearMerchantSecret()

    /**
     * maybeDelayed uses the string returned here as the tag for its delay log line.
     */
    abstract fun tag(requestID: Int): String

    // Runs the function right away, or after the given delay when it is positive.
    open fun maybeDelayed(requestID: Int, delayMillis: Long, timeoutFunction: () -> Unit) {
        // A zero or negative delay runs the function inside this call without logging. For
        // example, 0 runs it immediately, while 1500 logs and starts a 1500 ms timer.
        if (delayMillis <= 0) {
            timeoutFunction.invoke()
        } else {
            Logger.d(
                tag(requestID),
                "Delaying request no: $requestID by $delayMillis ms"
            )

            // The same function is handed to the timer, so both branches run identical work and
            // differ only in timing.
            OnoSDK.timerFactory().startTimer(delayMillis) {
                timeoutFunction.invoke()
            }
        }
    }

    /**
     * Polling needs both the client and the switch transaction id.
     */
    abstract fun pollChargeStatus(clientTransactionId: String, switchTransactionId: String, requestID: Int, sendAfterDelayMillis: Long, includeReceiptInfo: Boolean)

    /**
     * The timeout here is given in seconds, whereas the delay parameters elsewhere in this class
     * are in milliseconds.
     */
    abstract fun finalizeTransaction(
        transactionId: String,
        transactionState: TransactionState,
        finalizeState: FinalizeState,
        finalizationBody: OnoFinalizationBody,
        timeoutSeconds: Int,
        requestID: Int
    )

    abstract fun submitTransactionSignature(
        transactionId: String,
        signatureBody: OnoSignatureBody,
        timeoutSeconds: Int,
        requestID: Int
    )

    /**
     * This is the only method whose outcome is reported through callbacks passed by the caller.
     */
    abstract fun lookupTransactionByClientId(
        clientTransactionId: String,
        onoAuthToken: SensitiveString?,
        onComplete: (result: OnoTransactionLookupResult) -> Unit,
        onError: (errorDetails: ErrorDetails) -> Unit,
        includeReceiptInfo: Boolean,
        requestID: Int
    )

    abstract fun retryTransactionAuthorization(clientTransactionId: String, attempt: Int, requestID: Int, includeReceiptInfo: Boolean, timeoutSeconds: Int)

    /**
     * Silent voids come in pairs of a delay variant and a direct variant, keyed either by a
     * Transaction or by a client transaction id with a body.
     */
    abstract fun delaySilentVoidCall(
        transaction: Transaction,
        attempt: Int
    )

    abstract fun silentVoidTransaction(
        transaction: Transaction,
        attempt: Int
    )

    abstract fun delaySilentVoidByClientIDCall(
        clientTransactionId: String,
        voidBody: OnoRejectByClientIdBody,
        attempt: Int
    )

    abstract fun silentVoidTransactionByClientId(
        clientTransactionId: String,
        voidBody: OnoRejectByClientIdBody,
        attempt: Int
    )
}
