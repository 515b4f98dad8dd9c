/*
 * Defines the closed set of store actions that move a card transaction through its stages: setup,
 * card presentation, EMV application choice, PIN entry, authorization, finalization, signature,
 * cancellation, timeout and completion. Each action picks one of the Action base types. Most
 * extend FullContentOnLog. A few extend ContentOmittedOnLogAction and hand it a summary string
 * built from selected fields. The timeout actions extend ScheduledAction and pass it an id. Card
 * data such as TLV blobs and the masked PAN travel as SensitiveString or SensitiveMap rather than
 * plain strings.
 */
package com.melvavik.ono.common.modules.transaction

import com.melvavik.ono.common.models.SensitiveMap
import com.melvavik.ono.common.models.SensitiveString
import com.melvavik.ono.common.models.TransactionInitiator
import com.melvavik.ono.common.modules.terminal.enums.Manufacturer
import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.ono.common.modules.transaction.enums.CardPromptMode
import com.melvavik.ono.common.modules.transaction.enums.PresentationMode
import com.melvavik.ono.common.modules.transaction.enums.TransactionState
import com.melvavik.ono.common.modules.transaction.enums.TransactionType
import com.melvavik.ono.common.modules.transaction.models.ErrorDetails
import com.melvavik.ono.common.modules.transaction.models.FallbackEntry
import com.melvavik.ono.common.modules.transaction.models.OnoTransactionResult
import com.melvavik.ono.common.modules.transaction.models.Signature
import com.melvavik.ono.common.store.Action
import com.melvavik.ono.common.uuidString

/**
 * Being sealed, every subclass is declared in this file, so a `when` over a TransactionActions
 * value can be exhaustive without an else branch.
 */
sealed class TransactionActions: Action.Group() {

    /**
     * sdkUniqueTransactionId defaults to uuidString(), evaluated per construction, so each new
     * instance gets a fresh id unless one is supplied; copy() keeps the existing id. The summary
     * passed to the base is terminal.toShortString() followed by the map's toString, for example
     * "<terminal>{amountInCents=1250, transactionType=..., metadata=null}".
     */
    data class InitializeTransaction(
            val terminal: Terminal,
            val amountInCents: Long,
            val transactionType: TransactionType,
            val clientTransactionUUID: String,
            val currency: String,
            val fallbackHistory: Set<FallbackEntry>?,
            val switchFallbackResponseCode: String?,
            val cardPresentationMode: CardPromptMode = CardPromptMode.TAP_INSERT_SWIPE,
            val sdkUniqueTransactionId: String = uuidString(),
            val initiatedBy: TransactionInitiator,
            val tipAmountInCentsIncludedInAmount: Int = 0,
            val metadata: Map<String, String>? = null
    ): Action.ContentOmittedOnLogAction(
            terminal.toShortString() + mapOf(
                "amountInCents" to amountInCents,
                "transactionType" to transactionType,
                "clientTransactionUUID" to clientTransactionUUID,
                "currency" to currency,
                "fallbackHistory" to fallbackHistory,
                "switchFallbackResponseCode" to switchFallbackResponseCode,
                "cardPresentationMode" to cardPresentationMode,
                "sdkUniqueTransactionId" to sdkUniqueTransactionId,
                "initiatedBy" to initiatedBy,
                "tipAmountInCentsIncludedInAmount" to tipAmountInCentsIncludedInAmount,
                "metadata" to metadata,
            )
    )

    /**
     * Initialized, AwaitingCard and ChipCardSwiped are plain classes, so equality is by identity:
     * two Initialized("x") instances are not equal, unlike data-class actions such as
     * CardPresented.
     */
    class Initialized(val message: String? = null): Action.FullContentOnLog()
    class AwaitingCard(val message: String? = null): Action.FullContentOnLog()
    data class CardPresented(val presentationMode: PresentationMode, val message: String? = null): Action.FullContentOnLog()
    class ChipCardSwiped: Action.FullContentOnLog()

    /**
     * The list is nullable. As a data class, equality compares the list contents element by
     * element.
     */
    data class AwaitingEMVSelection(val emvApplicationsList: ArrayList<String>?): Action.FullContentOnLog()
    data class EMVAppSelectedOnApp(val empOption: Int): Action.FullContentOnLog()
    class EMVAppSelectedOnReader: Action.FullContentOnLog()

    // Pin Entry
    data class AwaitingPinEntry(val isLastPinEntry: Boolean, val message: String? = null): Action.FullContentOnLog()

    // Authorize
    data class AuthorizationData(val authorizationTLV: SensitiveString?, val tradeData: SensitiveMap?, val maskedPan: SensitiveString?): Action.FullContentOnLog()
    /**
     * Only the two ids reach the base type. A result with clientTransactionId "c1" and
     * switchTransactionId "s9" yields "c1, switchTransactionId=s9".
     */
    data class AuthorizationResponse(val onoTransactionResult: OnoTransactionResult): Action.ContentOmittedOnLogAction(
            onoTransactionResult.clientTransactionId + ", switchTransactionId=" + onoTransactionResult.switchTransactionId)
    data class AuthorizationFailed(val errorDetails: ErrorDetails, val maybeOnoTransactionId: String? = null, val clientTransactionId: String? = null): Action.FullContentOnLog()

    // Finalize
    data class FinalizationTLV(val finalizationTLV: SensitiveString, val isReversalTLV: Boolean): Action.FullContentOnLog()
    data class FinalizationResponse(val switchTransactionId: String, val transactionState: TransactionState, val message: String?): Action.FullContentOnLog()
    /**
     * retryAvailable and attempts are private, yet as constructor properties of a data class they
     * still take part in equals, hashCode and toString.
     */
    data class FinalizationFailed(
            val switchTransactionId: String?,
            val errorDetails: ErrorDetails,
            private val retryAvailable: Boolean,
            private val attempts: Int): Action.FullContentOnLog()

        // Transaction life cycle
    data class TransactionErrorOccurred(
            val errorDetails: ErrorDetails,
            val terminalManufacturer: Manufacturer?,
            val shouldAbortTransaction: Boolean = false,
            val ignoreFallbackUIError: Boolean = false): Action.FullContentOnLog()
    data class AbortTransaction(val error: ErrorDetails): Action.FullContentOnLog()
    /**
     * debuggingInfo is typed Any?, so equality of this action depends on whatever equals that
     * object provides.
     */
    data class TransactionDeclinedByTerminalOrCard(val message: String?, private val debuggingInfo: Any? = null, private val userDescription: String? = null): Action.FullContentOnLog()
    data class TransactionProcessing(val message: String? = null): Action.FullContentOnLog()

    /**
     * By default startNewTransaction is true and newCardPromptMode is null, so callers must opt
     * out explicitly.
     */
    data class TransactionFallback(
            val message: String? = null,
            val presentationMode: PresentationMode,
            val newCardPromptMode: CardPromptMode? = null,
            val startNewTransaction: Boolean = true): Action.FullContentOnLog()

    data class SignatureProvided(val signature: Signature): Action.FullContentOnLog()
    class CheckSignatureRequirement: Action.FullContentOnLog()
    class CheckSwitchFallbackRequired: Action.FullContentOnLog()

    // Finalization
    data class FinalizeTransaction(val terminal: Terminal): Action.ContentOmittedOnLogAction(terminal.serialNumber)

    data class ReadingCard(private val message: String? = null): Action.FullContentOnLog()

    // Signature process
    class SubmitSignature: Action.FullContentOnLog()
    class SignatureSubmitted: Action.FullContentOnLog()
    /**
     * The id given at construction is what ScheduledAction receives. Reassigning the var
     * afterwards would not change the value the base already took.
     */
    data class SubmitSignatureTimeout(private var id: String): Action.ScheduledAction(id)
    data class SignatureSubmissionFailed(
            val errorDetails: ErrorDetails,
            private val canRetry: Boolean?): Action.FullContentOnLog()

    // Transaction cancel
    data class TransactionCancelled(
            val terminalManufacturer: Manufacturer,
            val message: String? = null,
            val cancelledDetails: ErrorDetails? = null): Action.FullContentOnLog()

    // Transaction timeout
    class TransactionTimeOut: Action.FullContentOnLog() {
        var message: String? = null
            private set
        private var terminalManufacturer: Manufacturer? = null
        var timeOutDetails: ErrorDetails? = null
            private set

        // Equality compares all three fields, including the private terminalManufacturer,
        // mirroring what a data class would generate.
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is TransactionTimeOut) return false
            if (terminalManufacturer != other.terminalManufacturer) return false
            if (message != other.message) return false
            return timeOutDetails == other.timeOutDetails
        }

        // The hash folds manufacturer, message and details in that order with multiplier 31. With
        // all three fields null the result is 0. With only message set, its hash h becomes h*31
        // after the final step.
        override fun hashCode(): Int {
            var result = terminalManufacturer?.hashCode() ?: 0
            result = result * 31 + (message?.hashCode() ?: 0)
            result = result * 31 + (timeOutDetails?.hashCode() ?: 0)
            return result
        }

        // Lists the private terminalManufacturer as well, so two unequal instances never print
        // identically.
        override fun toString(): String =
                "TransactionTimeOut(terminalManufacturer=$terminalManufacturer, message=$message, timeOutDetails=$timeOutDetails)"
    }

    data class PinDigitEntered(val enteredDigits: Int): Action.FullContentOnLog()

    // Stateless extensions
    data class StatelessTransactionCompleted(
            val transactionState: TransactionState,
            val message: String?,
            val result: OnoTransactionResult?): Action.FullContentOnLog()
    class StatelessTransactionStarted: Action.FullContentOnLog()
    data class StatelessTransactionFallback(val isoResponseCode: String?): Action.FullContentOnLog()
    data class StatelessDescriptionUpdated(val description: String?): Action.FullContentOnLog()
    data class TransactionDeclinedBySwitch(
            val isoCode: String,
            val chargeMessage: String?): Action.FullContentOnLog()

    // Transaction Completed
    data class TransactionCompleted(
            private val methodName: String,
            val showReversalAssurancePrompt: Boolean = false): Action.FullContentOnLog()

    // Finalization retry
    data class RetryAuthorizationOrFinalization(val clientTransactionId: String): Action.FullContentOnLog()
    data class QuitRetryAuthorizingOrFinalizing(val clientTransactionId: String): Action.FullContentOnLog()

    data class AskUserForRetryOrVoid(private val message: String): Action.FullContentOnLog()
    /**
     * The schedule id is the clientTransactionId, which ties the timeout to that transaction.
     * AppSelectionTimeout uses the same key.
     */
    data class RetryOrVoidPromptTimeout(val clientTransactionId: String): Action.ScheduledAction(clientTransactionId)

    data class AppSelectionTimeout(private val clientTransactionId: String): Action.ScheduledAction(clientTransactionId)

    /**
     * Both properties start as null and have no public setters. Equality and hashing use both
     * fields, in the same way as TransactionTimeOut.
     */
    class DeviceLoginResponse(): Action.FullContentOnLog() {
        var transactionToken: String? = null
            private set
        private var merchantId: String? = null

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is DeviceLoginResponse) return false
            if (transactionToken != other.transactionToken) return false
            return merchantId == other.merchantId
        }

        /**
         * Combines token and merchantId with multiplier 31. For example, a token hash t and a null
         * merchantId give t*31.
         */
        override fun hashCode(): Int {
            var result = transactionToken?.hashCode() ?: 0
            result = result * 31 + (merchantId?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String =
                "DeviceLoginResponse(transactionToken=$transactionToken, merchantId=$merchantId)"
    }

    /**
     * Records that the terminal itself showed the final screen, carrying the transaction's
     * resulting state.
     */
    data class CompletedScreenShownOnTerminal(
            val clientTransactionId: String,
            val transactionState: TransactionState
    ): Action.FullContentOnLog()

    /**
     * The counterpart for the SDK UI carries only a success flag instead of a full
     * TransactionState.
     */
    data class CompletedScreenShownOnSdkUi(
            val clientTransactionId: String,
            val wasSuccess: Boolean
    ): Action.FullContentOnLog()
}
