/*
 * Describes what a card reader's five-line display shows, and supplies ready-made screens for
 * payment, key injection, software update and idle states. Each instance holds up to five optional
 * lines, a capitalisation flag, a clear delay and optional transaction data. The companion builds
 * shared screens from localised strings, and its factory functions build screens from a
 * transaction, a tip amount or a card prompt mode. toCenteredText renders an instance into one
 * string: each line may be lower-cased and capitalised, null lines become empty, and the five
 * results are joined by newlines. clearAfterMillis and completedTransactionData are carried
 * alongside the text but are not read in this class.
 */
package com.melvavik.ono.common.miura.models

import com.melvavik.ono.common.formattedAmount
import com.melvavik.ono.common.localisation.Localise
import com.melvavik.ono.common.modules.transaction.enums.CardPromptMode
import com.melvavik.ono.common.modules.transaction.enums.OnoCurrency
import com.melvavik.ono.common.modules.transaction.enums.TransactionState
import com.melvavik.ono.common.modules.transaction.models.Transaction

/**
 * [capitalizeLines] defaults to true; when set, each line is lower-cased and then capitalised before display.
 */
data class OnoMiuraText(
    val topLineMaxOf21Chars: String? = null,
    val secondLineMaxOf21Chars: String? = null,
    val thirdLineMaxOf21Chars: String? = null,
    val forthLineMaxOf21Chars: String? = null,
    val fifthLineMaxOf21Chars: String? = null,
    val capitalizeLines: Boolean = true,
    val clearAfterMillis: Long = 0L,
    val completedTransactionData: Pair<String, TransactionState>? = null) {

    /**
     * The localised strings and the screens built from them are created once, when the companion
     * is first initialised. Their String values are fixed from then on.
     */
    companion object {
        val MAX_NUMBER_OF_LINES = 5
        val MAX_CHARS_PER_LINE = 21

        private val STR_PROCESSING = Localise.string("onoSDK_processing", "Processing")
        private val STR_PAYMENT = Localise.string("onoSDK_payment", "payment...")
        private val STR_SIGNATURE = Localise.string("onoSDK_signature", "Signature")
        private val STR_REQUIRED = Localise.string("onoSDK_required", "required")
        private val STR_CHIP_NOT_READ = Localise.string("onoSDK_chip_not_read", "Chip Cannot Be Read")
        private val STR_PLEASE_SWIPE_CARD = Localise.string("onoSDK_please_swipe_card", "Please Swipe card")
        private val STR_ADD_TIP = Localise.string("onoSDK_add_tip", "Add tip")
        private val STR_CONFIRM = Localise.string("onoSDK_confirm", "[X] No        [✓] Yes")
        private val STR_INSERT_CARD = Localise.string("onoSDK_insert_card", "Insert card")
        private val STR_SWIPE_CARD = Localise.string("onoSDK_swipe_card", "Swipe card")
        private val STR_INSERT_SWIPE_CARD = Localise.string("onoSDK_insert_swipe_card", "Insert or Swipe card")

        // Transactions
        val PROCESSING = OnoMiuraText(secondLineMaxOf21Chars = STR_PROCESSING, thirdLineMaxOf21Chars = STR_PAYMENT)
        /**
         * SUBMITTING_SIGNATURE shows the same two lines as PROCESSING. Only the constant it is
         * referenced by differs.
         */
        val SIGN_ON_APP = OnoMiuraText(secondLineMaxOf21Chars = STR_SIGNATURE, thirdLineMaxOf21Chars = STR_REQUIRED)
        val SUBMITTING_SIGNATURE = OnoMiuraText(secondLineMaxOf21Chars = STR_PROCESSING, thirdLineMaxOf21Chars = STR_PAYMENT)
        val ERROR_READING_CHIP_FALLBACK_SWIPE = OnoMiuraText(secondLineMaxOf21Chars = STR_CHIP_NOT_READ, thirdLineMaxOf21Chars = STR_PLEASE_SWIPE_CARD)

        // Software updating RKI
        private val STR_HEADLINE = Localise.string("onoSDK_headline", "Key update status:")
        private val STR_FAILED = Localise.string("onoSDK_failed", "Failed")
        private val STR_REQUESTING_KEYS = Localise.string("onoSDK_request_keys", "Requesting keys")
        private val STR_SUCCESSFUL = Localise.string("onoSDK_successful", "Successful")
        private val STR_FETCHING_P2PE = Localise.string("onoSDK_fetching_p2pe_files", "Fetching P2PE Files")
        private val STR_INJECTING_KEYS = Localise.string("onoSDK_injecting_keys", "Injecting Keys")
        private val STR_FETCH_FILES_FAILED = Localise.string("onoSDK_fetch_files_failed", "Fetch files failed")
        private val STR_VERIFYING_RKI = Localise.string("onoSDK_verifying_rki", "Verifying RKI")
        private val STR_RKI_FAILED = Localise.string("onoSDK_rki_failed", "RKI failed")

        /**
         * Each key-update screen puts the shared headline on line two and the step on line three.
         * Of these, only the success and verification-failure screens set a clear delay. All the
         * others leave it at 0.
         */
        val RKI_KEY_INJECTION_FAILED = OnoMiuraText(secondLineMaxOf21Chars = STR_HEADLINE, thirdLineMaxOf21Chars = STR_FAILED)
        val RKI_REQUEST_KEYS = OnoMiuraText(secondLineMaxOf21Chars = STR_HEADLINE, thirdLineMaxOf21Chars = STR_REQUESTING_KEYS)
        val RKI_KEY_INJECTION_SUCCESS = OnoMiuraText(secondLineMaxOf21Chars = STR_HEADLINE, thirdLineMaxOf21Chars = STR_SUCCESSFUL, clearAfterMillis = 10_000L)
        val RKI_GET_P2PE_FILES = OnoMiuraText(secondLineMaxOf21Chars = STR_HEADLINE, thirdLineMaxOf21Chars = STR_FETCHING_P2PE)
        val RKI_PROCESSING_INJECTING_KEYS = OnoMiuraText(secondLineMaxOf21Chars = STR_HEADLINE, thirdLineMaxOf21Chars = STR_INJECTING_KEYS)

        val RKI_GET_P2PE_FILES_FAILED = OnoMiuraText(
            secondLineMaxOf21Chars = STR_HEADLINE,
            thirdLineMaxOf21Chars = STR_FETCH_FILES_FAILED)

        val RKI_KEY_INJECTION_VERIFICATION = OnoMiuraText(
            secondLineMaxOf21Chars = STR_HEADLINE,
            thirdLineMaxOf21Chars = STR_VERIFYING_RKI)

        val RKI_KEY_INJECTION_VERIFICATION_FAILED = OnoMiuraText(
            secondLineMaxOf21Chars = STR_HEADLINE,
            thirdLineMaxOf21Chars = STR_RKI_FAILED,
            clearAfterMillis = 10_000L)

        // Software updating generic
        private val STR_REBOOTING_DEVICE = Localise.string("onoSDK_rebooting", "Rebooting device...")
        private val STR_UPDATE_COMPLETE = Localise.string("onoSDK_update_complete", "Update Complete")

        val REBOOTING = OnoMiuraText(thirdLineMaxOf21Chars = STR_REBOOTING_DEVICE)
        val UPDATE_COMPLETE = OnoMiuraText(thirdLineMaxOf21Chars = STR_UPDATE_COMPLETE)

        // Idle
        private val STR_CONNECTED = Localise.string("onoSDK_connected", "Connected")
        /**
         * Capitalisation is turned off here, so both lines keep their exact casing instead of
         * being lower-cased after the first letter.
         */
        val IDLE_DISPLAY_TEXT = OnoMiuraText(secondLineMaxOf21Chars = "Yoco", thirdLineMaxOf21Chars = STR_CONNECTED, capitalizeLines = false)

        /**
         * Builds the screen shown at the end of a payment. Without an extra message, the "Payment
         * <state>" line sits on line three. With a message, that line moves up to line two and the
         * message takes line three. Both forms set a 10-second clear delay and attach the pair
         * (clientTransactionId, state).
         */
        fun transactionInState(transaction: Transaction, additionalMessage:String?) : OnoMiuraText {
            val transactionState = transaction.state

            val resolvedStateString = if(TransactionState.completedStates.contains(transactionState)){transactionState.name} else transactionState.name

            val clearDeviceDisplayDelay = 10_000L

            return if(additionalMessage == null) {
                // capitalizeLines is left at true, so when rendered an upper-case state name is
                // shown lower-cased after the line's first letter.
                OnoMiuraText(thirdLineMaxOf21Chars = Localise.string("onoSDK_payment_state", "Payment $resolvedStateString", listOf(resolvedStateString)),
                             clearAfterMillis = clearDeviceDisplayDelay,
                             completedTransactionData = transaction.clientTransactionId to transaction.state)
            }else {
                OnoMiuraText(secondLineMaxOf21Chars = Localise.string("onoSDK_payment_state", "Payment $resolvedStateString", listOf(resolvedStateString)),
                             thirdLineMaxOf21Chars = additionalMessage,
                             clearAfterMillis = clearDeviceDisplayDelay,
                             completedTransactionData = transaction.clientTransactionId to transaction.state)
            }
        }

        /**
         * The amount is in cents. For example, 1250 becomes 12.5f before formattedAmount is
         * called, and the currency symbol and a space are placed in front. Capitalisation is off
         * so the bracketed labels of the confirm line on line four keep their case.
         */
        fun DO_YOU_WANT_TO_TIP(amount: Long, currency: OnoCurrency) =
            OnoMiuraText(
                topLineMaxOf21Chars = "${currency.symbol} ${formattedAmount(amount.toFloat() / 100)}",
                thirdLineMaxOf21Chars = STR_ADD_TIP,
                forthLineMaxOf21Chars = STR_CONFIRM,
                capitalizeLines = false)

        /**
         * Picks the instruction for line three from the prompt mode. Any mode not listed falls
         * back to the insert-or-swipe text. The amount goes on line one in the same format as the
         * tip screen.
         */
        fun presentCardPrompt(cardPresentationMode: CardPromptMode, transactionCurrency : OnoCurrency, amountInCents: Long): OnoMiuraText {
            val bottomLineMessage =
                when (cardPresentationMode) {
                    CardPromptMode.INSERT_ONLY -> {STR_INSERT_CARD}
                    CardPromptMode.SWIPE_ONLY -> {STR_SWIPE_CARD}
                    CardPromptMode.INSERT_OR_SWIPE -> {STR_INSERT_SWIPE_CARD}
                    // Forced-PIN swipe shows the same prompt as plain swipe-only.
                    CardPromptMode.SWIPE_ONLY_WITH_FORCED_PIN -> {STR_SWIPE_CARD}
                    else -> {STR_INSERT_SWIPE_CARD}
                }

            // Dividing by 100F gives float division, so 999 cents becomes 9.99f rather than the 9
            // that Long division would give.
            return OnoMiuraText(topLineMaxOf21Chars = "${transactionCurrency.symbol} ${formattedAmount(amountInCents / 100F)}",
                                thirdLineMaxOf21Chars = bottomLineMessage)
        }
    }

    /**
     * Always yields five lines separated by four newlines, even when every line is null, so each
     * line keeps its position on the display. For example, a screen with only line three set
     * renders as "\n\nText\n\n".
     */
    fun toCenteredText() : String{
        return "${centeredTextOrEmptyString(capitalizeLine(topLineMaxOf21Chars))}\n" +
            "${centeredTextOrEmptyString(capitalizeLine(secondLineMaxOf21Chars))}\n" +
            "${centeredTextOrEmptyString(capitalizeLine(thirdLineMaxOf21Chars))}\n" +
            "${centeredTextOrEmptyString(capitalizeLine(forthLineMaxOf21Chars))}\n" +
            centeredTextOrEmptyString(capitalizeLine(fifthLineMaxOf21Chars))
    }

    /**
     * Returns the line as given, or an empty string when it is null. The line's length is not
     * checked here.
     */
    private fun centeredTextOrEmptyString(someString: String?): String {
        val visiblePortionOfDeviceScreen = someString?.let {
            val subString = it.toString()

            subString.let {
                it
            } ?: ""
        } ?: ""

        return visiblePortionOfDeviceScreen
    }

    /**
     * When capitalizeLines is set, "Chip Cannot Be Read" is rendered as "Chip cannot be read". A
     * null line stays null, so centeredTextOrEmptyString can turn it into an empty line.
     */
    private fun capitalizeLine(someString: String?):String? {
        if(capitalizeLines) {
            // lowercase runs before replaceFirstChar, so any capitals after the first character
            // are lost. An empty string comes back empty, because replaceFirstChar leaves it
            // unchanged.
            return someString.let { it?.lowercase()?.replaceFirstChar { c -> c.titlecase() } }
        }

        return someString
    }
}
