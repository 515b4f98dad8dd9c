/*
 * Enumerates the phases of a payment. The companion groups them into sets that show whether a
 * transaction is complete, waiting on the user, busy, abortable, allowed to fall back, or in need
 * of a background void. Only APPROVED sets postToCoreApprovedApi.
 */
package com.melvavik.ono.common.modules.transaction.enums

import com.melvavik.ono.common.modules.transaction.ChargeResult

/**
 * This enum describes the different phases of the payment flow (from payment initialization to completion)
 */
enum class TransactionState(override val postToCoreApprovedApi: Boolean = false) : ATransactionState {
    GET_ONO_STATUS,
    INITIALIZED,
    INITIALIZING,
    AUTHORIZING,
    PROCESSING_ARPC,
    FINALIZING,

    PRESENT_CARD,

    CARD_PRESENTED,
    READING_CARD,

    SELECT_EMV_APP,
    EMV_APP_SELECTED,

    ENTER_PIN,
    ENTER_PIN_FINAL, // final PIN retry
    PROCESSING,
    STATELESS_PROCESSING,

    CHECK_SWITCH_FALLBACK, // asking the switch if we should fall back in a stateless payment
    FALLBACK,

    ABORTING,
    ABORTED,
    ERROR,
    DECLINED, // transaction declined
    APPROVED(postToCoreApprovedApi = true), // transaction approved
    SIGNATURE_REQUIRED,
    SIGNATURE_PROVIDED,
    SUBMITTING_SIGNATURE,
    SIGNATURE_SUBMITTED;

    companion object {
        /**
         * First maps the approved-confirmed and cancelled ChargeResult strings to APPROVED and
         * ABORTED. Otherwise it matches the enum name ignoring case, and null means no match.
         */
        fun fromStringOrNull(string: String) =
                if (string.equals(ChargeResult.CHARGE_APPROVED_CONFIRMED.value, ignoreCase = true)) APPROVED
                else if (string.equals(ChargeResult.CHARGE_CANCELLED.value, ignoreCase = true)) ABORTED
                else {
            values().firstOrNull { it.name.equals(string, ignoreCase = true) }
                }

        val completedStates = setOf(ERROR, ABORTED, APPROVED, DECLINED)
        /**
         * This set holds ERROR, ABORTED and DECLINED.
         */
        val declinedStates = completedStates - APPROVED
        val pinEntryStates = setOf(ENTER_PIN, ENTER_PIN_FINAL)
        val awaitingUserInput = pinEntryStates + setOf(PRESENT_CARD, SELECT_EMV_APP)
        /**
         * Busy means every state that is neither complete nor waiting on the user, so INITIALIZED
         * and CARD_PRESENTED count as busy.
         */
        val busyStates = values().toSet() - completedStates - awaitingUserInput
        val finalizingStates = setOf(FINALIZING, SUBMITTING_SIGNATURE)

        /**
         * abortableStates is the complement of this set. For example, PRESENT_CARD and FALLBACK
         * can be aborted, but ENTER_PIN and AUTHORIZING cannot.
         */
        private val nonAbortableStates =
                completedStates + pinEntryStates + finalizingStates +
                        setOf(PROCESSING_ARPC, AUTHORIZING, PROCESSING, STATELESS_PROCESSING)
        private val signatureStates = setOf(SIGNATURE_REQUIRED, SIGNATURE_PROVIDED, SUBMITTING_SIGNATURE, SIGNATURE_SUBMITTED)
        val abortableStates = values().toSet() - nonAbortableStates

        val preAuthorizationSteps = setOf(INITIALIZED, INITIALIZING, PRESENT_CARD, CARD_PRESENTED, READING_CARD,
                SELECT_EMV_APP, EMV_APP_SELECTED, ENTER_PIN, ENTER_PIN_FINAL)

        /**
         * Fallback is allowed in any pre-authorization step and while the switch is being asked.
         */
        val fallbackEnabledStates = preAuthorizationSteps + CHECK_SWITCH_FALLBACK

        /**
         * Covers states that are not complete, not waiting on input and past pre-authorization,
         * such as AUTHORIZING, FALLBACK and the signature states. GET_ONO_STATUS is also in this
         * set, because no subtracted set contains it.
         */
        val statesRequiringBackgroundVoid = (values().toSet() - completedStates) - awaitingUserInput - preAuthorizationSteps
    }
}
