/*
 * Defines a closed set of transaction failure kinds. Each subclass picks the user-facing
 * Translatable message handed to ErrorDetails and decides what debugging data travels with it. The
 * private constructor means only the nested classes can extend it, so a when over
 * TransactionErrorDetails can cover every case. Most subclasses pass a fixed Error message, while
 * others take the message from the caller or build it from charge result strings. Only
 * NotInExpectedState adds entries to the map that toMap returns.
 */
package com.melvavik.ono.common.modules.transaction.models

import com.melvavik.ono.common.models.Translatable
import com.melvavik.ono.common.models.rem
import com.melvavik.ono.common.modules.transaction.enums.ATransactionState
import com.melvavik.ono.common.store.Action
import com.melvavik.ono.common.utils.Messages.Error

sealed class TransactionErrorDetails private constructor(
    userDescription: Translatable,
    debuggingInfo: Any?
) : ErrorDetails(userDescription, debuggingInfo) {

    class TransactionInfoMissing(debuggingInfo: Any?) : TransactionErrorDetails(Error.TRANSACTION_INFO_MISSING, debuggingInfo)

    /**
     * Records the state the transaction was in against the states the causing Action required.
     * These values live in private fields rather than in debuggingInfo, so they reach output only
     * through toMap.
     */
    class NotInExpectedState(
        private val currentState: ATransactionState?,
        private val expectedStates: Set<ATransactionState>,
        private val causeAction: Action,
        debuggingInfo: Any? = null) : TransactionErrorDetails(
        Error.TRANSACTION_NOT_IN_EXPECTED_STATE,
        debuggingInfo
    ) {

        /**
         * Merges with Kotlin's map plus, so keys on the right replace equal keys from
         * super.toMap(). expectedStates is flattened into one comma-separated string, so states A
         * and B become "A, B". A null currentState is kept as a null value rather than dropped.
         */
        override fun toMap(): Map<String, Any?> {
            return super.toMap() + mapOf(
                "currentState" to currentState?.name,
                "expectedStates" to expectedStates.joinToString { it.name },
                "causeAction" to causeAction.fullToString()
            )
        }
    }

    /**
     * The whole transaction object goes into debuggingInfo under a single key.
     */
    class TransactionInflight(private val transaction: ATransaction) :
        TransactionErrorDetails(
            Error.TRANSACTION_INFLIGHT,
            mapOf(
                "inflightTransaction" to transaction,
            )
        )

    /**
     * Both raw strings, null or not, feed Error.unknownChargeResult and are also copied into the
     * debug map.
     */
    class UnhandledChargeResult(chargeResult: String?, chargeResultMessage: String?) :
        TransactionErrorDetails(
            Error.unknownChargeResult(chargeResult, chargeResultMessage),
            mapOf(
                "chargeResult" to chargeResult,
                "chargeResultMessage" to chargeResultMessage
            )
        )

    /**
     * The processor message is combined by rem with the fixed Error text to form the description,
     * and is also passed as debuggingInfo.
     */
    class ChargeReversed(chargeResultMessage: String?) :
        TransactionErrorDetails(
            chargeResultMessage rem Error.TRANSACTION_REVERSED,
            chargeResultMessage
        )

    class ChargeDeclined(chargeResultMessage: String?) :
        TransactionErrorDetails(
            chargeResultMessage rem Error.TRANSACTION_DECLINED,
            chargeResultMessage
        )

    /**
     * Unlike ChargeReversed and ChargeDeclined, the message is used only in the description, and
     * debuggingInfo is null.
     */
    class ChargeError(chargeResultMessage: String?) :
        TransactionErrorDetails(
            chargeResultMessage rem Error.TRANSACTION_CHARGE_ERROR,
            null
        )

    class CancellingQrTransaction(debuggingInfo: Any?) :
        TransactionErrorDetails(Error.GOT_QR_FOR_CANCELLED_TRANSACTION, debuggingInfo)

    class QrTransactionRejected(debuggingInfo: Any? = null) :
        TransactionErrorDetails(Error.QR_TRANSACTION_REJECTED, debuggingInfo)

    /**
     * chargeResult is used only to build the description, and debuggingInfo is null.
     */
    class ConfirmedUnApprovedCharge(private val chargeResult: String?) : TransactionErrorDetails(
        Error.confirmationResponseForUnapprovedCharge(chargeResult),
        null
    )

    class UnableToReject(debuggingInfo: Any?) :
        TransactionErrorDetails(Error.REJECTION_FAILED, debuggingInfo)

    class UnableToConfirm(debuggingInfo: Any?) :
        TransactionErrorDetails(Error.CONFIRMATION_FAILED, debuggingInfo)

    class ChargeCancelled(debuggingInfo: Any?) :
        TransactionErrorDetails(Error.TRANSACTION_CANCELLED, debuggingInfo)

    /**
     * releaseTerminal is public so handlers can read it directly, and it is also copied into
     * debuggingInfo.
     */
    class StartTransactionFailed(
        val releaseTerminal: Boolean,
        userDescription: Translatable
    ) : TransactionErrorDetails(userDescription, mapOf("releaseTerminal" to releaseTerminal))

    class QuitAuthorizationRetryByUser(debuggingInfo: Any?) :
        TransactionErrorDetails(Error.USER_CHOSE_QUIT_ON_AUTHORIZATION_RETRY_PROMPT, debuggingInfo)

    class QuitFinalizationRetryByUser(debuggingInfo: Any?) :
        TransactionErrorDetails(Error.USER_CHOSE_QUIT_ON_FINALIZATION_RETRY_PROMPT, debuggingInfo)

    class FinalizationRetryError(reason: Translatable, debuggingInfo: Any?) :
        TransactionErrorDetails(reason, debuggingInfo)

    class RetryPromptTimeout(debuggingInfo: Any?) :
        TransactionErrorDetails(Error.RETRY_OR_VOID_PROMPT_TIMEOUT, debuggingInfo)

    class NoTransactionToFail(userDescription: Translatable, debuggingInfo: Any?) :
        TransactionErrorDetails(userDescription, debuggingInfo)

    class TransactionNull(userDescription: Translatable, debuggingInfo: Any?) :
        TransactionErrorDetails(userDescription, debuggingInfo)

    class FinalizationDataMissing(debuggingInfo: Any?) :
        TransactionErrorDetails(Error.NO_FINALIZATION_DATA, debuggingInfo)

    class NoAuthResponse(debuggingInfo: Any?) :
        TransactionErrorDetails(Error.NO_AUTHORIZATION_RESPONSE, debuggingInfo)

    /**
     * With no message given, the description falls back to Error.TRANSACTION_TERMINATED. The
     * state, which may be null, is kept under occurredWhenInState.
     */
    class NullTerminalMidTran(
        state: ATransactionState?,
        message: Translatable? = null
    ) : TransactionErrorDetails(
        userDescription = message ?: Error.TRANSACTION_TERMINATED,
        debuggingInfo = mapOf("occurredWhenInState" to state)
    )

    class SignatureMissing(debuggingInfo: Any? = null) :
        TransactionErrorDetails(Error.NO_SIGNATURE_PROVIDED, debuggingInfo)

    class SignatureCaptureCancelled(debuggingInfo: Any?) :
        TransactionErrorDetails(
            Error.UNABLE_TO_REVERSE_TRANSACTION_SIGNATURE_CAPTURE_CANCELLED,
            debuggingInfo
        )

    class TransactionAborted(userDescription: Translatable, debuggingInfo: Any?) :
        TransactionErrorDetails(userDescription, debuggingInfo)

    class IncorrectTerminalState(userDescription: Translatable, debuggingInfo: Any?) :
        TransactionErrorDetails(userDescription, debuggingInfo)

    class NoTerminal(userDescription: Translatable, debuggingInfo: Any?) :
        TransactionErrorDetails(userDescription, debuggingInfo)

    class TransactionStuckInPendingState(debuggingInfo: Any? = null) :
        TransactionErrorDetails(Error.TRANSACTION_STUCK_IN_PENDING_STATE, debuggingInfo)

    class TransactionBodyMissing(userDescription: Translatable, debuggingInfo: Any? = null) :
        TransactionErrorDetails(userDescription, debuggingInfo)

    /**
     * Catch-all for transaction failures that take a description supplied by the caller.
     */
    class Unknown(userDescription: Translatable, debuggingInfo: Any?) : TransactionErrorDetails(userDescription, debuggingInfo)
}
