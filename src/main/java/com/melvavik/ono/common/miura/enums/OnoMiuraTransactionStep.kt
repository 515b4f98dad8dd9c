package com.melvavik.ono.common.miura.enums

/**
 * Where a Miura transaction (or tip request) stands on the terminal.
 */
enum class OnoMiuraTransactionStep {
    ENABLE_KEYPAD,
    ENABLE_CARD_DATA_EVENTS,
    ENABLED_CARD_DATA_EVENTS,
    REQUEST_CARD_PRESENTATION,
    CARD_PRESENTED,
    SWIPE_TO_CHIP_FALLBACK,
    APP_SELECTION,
    PIN_ENTRY,
    DISPLAY_TBT_PIN,
    AUTHORIZING,
    ABORTING,
    DO_YOU_WANT_TO_TIP,
    DO_YOU_WANT_TO_TIP_SCREEN,
    TIP_AMOUNT_ENTRY;

    companion object {
        /** Steps in which card data from the terminal is taken as the card for the transaction. */
        val cardPresentationAcceptingSteps: Set<OnoMiuraTransactionStep> = setOf(
            REQUEST_CARD_PRESENTATION,
            SWIPE_TO_CHIP_FALLBACK,
        )

        /** Steps in which the terminal is running a card transaction that has to be aborted first. */
        private val abortRequiredSteps: Set<OnoMiuraTransactionStep> = setOf(
            ENABLE_CARD_DATA_EVENTS,
            ENABLED_CARD_DATA_EVENTS,
            REQUEST_CARD_PRESENTATION,
            CARD_PRESENTED,
            SWIPE_TO_CHIP_FALLBACK,
            APP_SELECTION,
            PIN_ENTRY,
            DISPLAY_TBT_PIN,
            AUTHORIZING,
        )

        fun mustAbortForStep(step: OnoMiuraTransactionStep): Boolean = step in abortRequiredSteps
    }
}
