/*
 * Names each card-trade step, from start through PIN, TLV exchange and completion, or cancelling.
 */
package com.melvavik.ono.common.dspread.enums

enum class TransactionStep {
    DO_TRADE,
    SET_AMOUNT,
    AWAITING_CARD,
    READING_CARD,
    TRADE_RESULT,
    REQUEST_TIME,
    REQUEST_EMV_APPLICATION,
    EMV_APPLICATION_SELECTED,
    ENTER_PIN,
    PROCESSING,
    AUTHORIZE_TLV,
    SUBMIT_ARPC,
    FINALIZE_TLV,
    COMPLETED,
    CANCELLING;

    companion object {
        /**
         * Lets one contains check spot either of the two TLV steps.
         */
        val processingStep = setOf(
            AUTHORIZE_TLV,
            FINALIZE_TLV
        )
        val finishedStep = setOf(
            COMPLETED
        )
    }
}
