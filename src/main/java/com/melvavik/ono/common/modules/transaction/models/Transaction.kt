/*
 * Models one transaction, with an amount in cents, a currency, a state and card-reading details,
 * as an immutable data class. Its flags, heading and user-facing text are all derived on read from
 * `state` and the optional fields, so nothing is stored twice. Changes go through `copy`.
 * `sanitizeTransaction` uses that to produce a version with the raw card and authorization data
 * removed. The debug and metadata maps flatten the fields into strings or simple values for
 * logging and for the ono layer.
 */
package com.melvavik.ono.common.modules.transaction.models

import com.melvavik.ono.common.models.DateTime
import com.melvavik.ono.common.models.SensitiveMap
import com.melvavik.ono.common.models.SensitiveString
import com.melvavik.ono.common.models.TransactionInitiator
import com.melvavik.ono.common.models.Translatable
import com.melvavik.ono.common.modules.ono.enums.OnoMetaDataKeys
import com.melvavik.ono.common.modules.transaction.enums.CardPromptMode
import com.melvavik.ono.common.modules.transaction.enums.OnoCurrency
import com.melvavik.ono.common.modules.transaction.enums.PaymentType
import com.melvavik.ono.common.modules.transaction.enums.PresentationMode
import com.melvavik.ono.common.modules.transaction.enums.TransactionState
import com.melvavik.ono.common.modules.transaction.enums.TransactionType
import com.melvavik.ono.common.uuidString

/**
 * Because this is a data class, `copy` keeps every field not passed to it, including
 * `sdkTransactionId` and `createdTime`. Their defaults (a fresh UUID and the current ISO-8601
 * time) apply only when a Transaction is first constructed without them.
 */
data class Transaction(


    override val amountInCents: Long,
    override val state: TransactionState,

    val transactionType: TransactionType,
    override val clientTransactionId: String,
    override val currency: OnoCurrency,
    override val initiatedBy: TransactionInitiator,
    override val switchTransactionId: String? = null,
    val type: PresentationMode? = null,
    val cardPresentationMode: CardPromptMode? = null,
    val authorizationTLV: SensitiveString? = null,
    override val onoTransactionResult: OnoTransactionResult? = null,
    val finalizationData: FinalizationData? = null,
    val internalDescription: String? = null,
    val emvApplications: List<String>? = null,
    val transactionData: SensitiveMap? = null,
    val signature: Signature? = null,
    val fallbackHistory: Set<FallbackEntry>? = null,
    val switchFallbackResponseCode: String? = null,
    val maskedPan: SensitiveString? = null,
    override val sdkTransactionId: String = uuidString(),
    override val transactionError: TransactionError? = null,
    override val tipAmountInCentsIncludedInAmount: Int = 0,
    override val paymentType: PaymentType = PaymentType.CARD,
    override val chargeResult: String? = null,
    val hasCompletedCommandDispatched: Boolean = false,
    override val metadata: Map<String, String>?  = null,
    override val createdTime: String = DateTime().currentWithISO8601(),


) : ATransaction() {

    companion object {
        /**
         * Holds field names as plain strings. With only "hashPan" in it, the set has exactly one
         * entry.
         */
        val EXCLUDED_FIELDS_FOR_PCI_COMPLIANCE: Set<String> = setOf(
            "hashPan"
        )
    }

    /**
     * Recomputed on every read by checking whether `state` is in
     * `TransactionState.completedStates`, so it can never disagree with `state`.
     */
    override val isCompleted: Boolean
        get() = TransactionState.completedStates.contains(state)


    override val isAbortable: Boolean
        get() = TransactionState.abortableStates.contains(state);


    override val isBusy: Boolean
        get() = TransactionState.busyStates.contains(state)

    /**
     * True for FALLBACK as well as for any state in `completedStates`. For example, a FALLBACK
     * transaction reports true even if FALLBACK is not in that set.
     */
    val isFallbackOrCompleted: Boolean
        get() = state == TransactionState.FALLBACK || isCompleted

    /**
     * The `when` is used as an expression over an enum with no `else` branch, so it must cover
     * every `TransactionState`. Adding a new state stops compilation until it is mapped here. Many
     * intermediate states share the generic "Processing" heading.
     */
    fun heading(): String =
        when (state) {
            TransactionState.ERROR -> Translatable("error_heading", defaultValue = "Error").translated()
            TransactionState.APPROVED -> Translatable("approved_heading", defaultValue = "Approved").translated()
            TransactionState.DECLINED -> Translatable("declined_heading", defaultValue = "Declined").translated()
            TransactionState.GET_ONO_STATUS, TransactionState.INITIALIZING, TransactionState.INITIALIZED -> Translatable("transaction_starting_heading", defaultValue = "Starting Transaction").translated()
            TransactionState.PRESENT_CARD -> Translatable("present_card_heading", defaultValue = "Present Card").translated()
            TransactionState.READING_CARD -> Translatable("reading_card_heading", defaultValue = "Reading Card").translated()
            TransactionState.PROCESSING, TransactionState.STATELESS_PROCESSING, TransactionState.PROCESSING_ARPC, TransactionState.EMV_APP_SELECTED, TransactionState.FALLBACK, TransactionState.SIGNATURE_PROVIDED, TransactionState.SUBMITTING_SIGNATURE, TransactionState.SIGNATURE_SUBMITTED, TransactionState.CHECK_SWITCH_FALLBACK, TransactionState.CARD_PRESENTED -> Translatable("processing_heading", defaultValue = "Processing").translated()
            TransactionState.ENTER_PIN_FINAL, TransactionState.ENTER_PIN -> Translatable("enter_pin_heading", defaultValue = "Enter PIN").translated()
            TransactionState.FINALIZING -> Translatable("finalizing_heading", defaultValue = "Finalising").translated()
            TransactionState.AUTHORIZING -> Translatable("authorizing_heading", defaultValue = "Authorising").translated()
            TransactionState.ABORTING -> Translatable("cancelling_heading", defaultValue = "Cancelling").translated()
            TransactionState.ABORTED -> Translatable("cancelled_heading", defaultValue = "Cancelled").translated()
            TransactionState.SIGNATURE_REQUIRED -> Translatable("signature_required_heading", defaultValue = "Signature Required").translated()
            TransactionState.SELECT_EMV_APP -> Translatable("application_selection_heading", defaultValue = "Select Account").translated()
        }

    /**
     * The order of the checks matters: any `transactionError` wins over every state-specific text.
     * After that, SELECT_EMV_APP, PRESENT_CARD, ENTER_PIN and STATELESS_PROCESSING each get their
     * own message. Any other busy state falls back to "Please wait", and everything else returns
     * null.
     */
    override fun userDescription(): String? {
        return if (this.transactionError != null) {
            this.transactionError.errorDetails.userDescription
        } else if (this.state == TransactionState.SELECT_EMV_APP) {
            // A null list is treated the same as an empty one, so the prompt points to the card
            // machine unless at least one application name is present.
            if (this.emvApplications?.isNotEmpty() == true)
                UserDescriptions.selectApplicationOnPosScreen.translated()
            else
                UserDescriptions.selectApplicationOnCardMachine.translated()
        } else if (this.state == TransactionState.PRESENT_CARD) {
            // Returns null when `cardPresentationMode` is null, so PRESENT_CARD can yield no
            // description at all.
            UserDescriptions.presentCard(this.cardPresentationMode)
        } else if (this.state == TransactionState.ENTER_PIN) {
            UserDescriptions.enterPin.translated()
        }
        else if (this.state == TransactionState.STATELESS_PROCESSING){
            // A stored `internalDescription` takes priority over the stock message in this state
            // only.
            this.internalDescription ?: UserDescriptions.processingTransactionOnCardMachine.translated()
        } else {
            if (this.isBusy) {
                UserDescriptions.pleaseWait.translated()
            } else {
                null
            }
        }
    }

    override fun internalDescription(): String? {
        return this.internalDescription
    }

    /**
     * Clears `authorizationTLV`, `finalizationData` and `transactionData`, and replaces
     * `onoTransactionResult` with its own sanitized form. Every other field, including the IDs and
     * `createdTime`, is carried over by `copy` unchanged.
     */
    fun sanitizeTransaction(): Transaction =
        this.copy(
            authorizationTLV = null,
            onoTransactionResult = onoTransactionResult?.sanitizedOnoTransactionResult(),
            finalizationData = null,
            transactionData = null
        )

    /**
     * Elvis binds tighter than `==` and `&&`, so this reads as (parsed chargeResult is APPROVED)
     * && (signatureRequired ?: false). It reads `chargeResult` from `onoTransactionResult`, not
     * the top-level `chargeResult` field. A null anywhere in either chain gives false.
     */
    val isSignatureRequired: Boolean
        get() = (this.onoTransactionResult?.chargeResult?.let { TransactionState.fromStringOrNull(it) } == TransactionState.APPROVED
                && this.onoTransactionResult?.paymentInfo?.cardInfo?.signatureRequired ?: false)

    /**
     * The key "cardPresentationMode" holds the `type` field, while "cardPromptMode" holds the
     * `cardPresentationMode` field. Newlines in the internal description become spaces, and a
     * present signature is reported only as a fixed marker string, never as its content.
     * `userDescription()` is evaluated at call time, so it reflects the current error and state.
     */
    override fun getPaymentTypeSpecificDebugInfo(): Map<String, Any?> =
        mapOf<String, Any?>(
            "tipValueInTransactionAmount" to tipAmountInCentsIncludedInAmount,
            "transactionType" to transactionType.name,
            "cardPresentationMode" to type?.name,
            "cardPromptMode" to cardPresentationMode?.name,
            "finalizationState" to finalizationData?.finalizeState?.name,
            "internalDescription" to internalDescription?.replace("\n", " "),
            "userDescription" to userDescription(),
            "emvApplications" to emvApplications,
            "fallbackHistory" to fallbackHistory?.map { it.getMappedInfo() },
            "switchFallbackResponseCode" to switchFallbackResponseCode,
            "signature" to if (signature != null) "SIGNATURE PROVIDED" else null
        )

    /**
     * Adding a Pair to a Map returns a new map in which this key is added or overwritten. For
     * example, a tip of 150 cents puts "150" under the tip key, whatever the parent map held
     * there.
     */
    override fun onoMetaData(): Map<String, String?> = super.onoMetaData() + Pair(
        OnoMetaDataKeys.TIP_AMOUNT_IN_CENTS.value,
        tipAmountInCentsIncludedInAmount.toString()
    )

    /**
     * A compact label that omits state and every ID except `clientTransactionId`.
     */
    override fun toShortString(): String =
        "Tran(${transactionType}, $currency, $amountInCents, clientId=$clientTransactionId)"

    /**
     * Each text pairs a translation key with an English default. Callers must call `translated()`
     * on these, except `presentCard`, which returns an already-resolved String from
     * `CardPromptMode.describe`.
     */
    object UserDescriptions {
        val pleaseWait: Translatable = Translatable("onoSDK_please_wait", "Please wait")
        val enterPin: Translatable = Translatable("onoSDK_enter_pin", "Enter PIN")
        fun presentCard(cardPresentationMode: CardPromptMode?): String? =
            cardPresentationMode?.let { CardPromptMode.describe(it) }

        val selectApplicationOnPosScreen: Translatable = Translatable(
            "onoSDK_application_selection_on_phone",
            "Select account on the app"
        )

        val selectApplicationOnCardMachine: Translatable = Translatable(
            "onoSDK_application_selection_on_card_machine",
            "Select account on the card machine"
        )

        val processingTransactionOnCardMachine: Translatable = Translatable(
            "onoSDK_transaction_processing_check_card_machine",
            "Transaction processing, check card machine for details"
        )
    }
}
