/*
 * Lists the card-entry prompts shown to a cardholder and works out what each prompt allows and
 * what to fall back to. The tap, insert, swipe and forced-PIN capabilities come from sets built in
 * the companion by matching substrings of the constant names. describe turns a mode into
 * translated prompt text. fallbackCardPromptMode chooses the next prompt from the presentation
 * mode after a failed attempt, and noTapEquivalentCardPromptMode removes tap from a prompt where
 * possible.
 */
package com.melvavik.ono.common.modules.transaction.enums

import com.melvavik.ono.common.models.Translatable

enum class CardPromptMode {
    TAP_INSERT_SWIPE,
    TAP_INSERT_SWIPE_WITH_FORCED_PIN,
    TAP_INSERT_DIFFERENT_CARD,
    PHONE,
    UNSUPPORTED_CARD,

    INSERT_OR_SWIPE_WITH_FORCED_PIN,
    INSERT_OR_SWIPE,
    INSERT_ONLY,
    INCORRECT_PIN_INSERT_ONLY,
    SWIPE_ONLY,
    SWIPE_ONLY_WITH_FORCED_PIN,
    SWIPE,
    MANUAL_ENTRY;

    /**
     * These checks depend only on the constant names, so renaming or adding a constant changes its
     * capabilities; for example a constant whose name contains "SWIPE" is counted as
     * swipe-capable.
     */
    fun mustForceAskForPinOnSwipe(): Boolean = this in forcePinWhenSwipedModes
    fun canTapCard(): Boolean = this in tapEnabledPromptModes
    fun canInsertCard(): Boolean = this in insertEnabledPromptModes
    fun canSwipeCard(): Boolean = this in swipeEnabledPromptModes
    /**
     * This is true for any mode that allows neither tap nor insert, so PHONE, UNSUPPORTED_CARD and
     * MANUAL_ENTRY give true as well as the SWIPE constants.
     */
    val isSwipeOnly: Boolean get() = !canTapCard() && !canInsertCard()

    companion object {
        // The forced-PIN variants show the same text as their plain counterparts. The else branch
        // covers SWIPE_ONLY, SWIPE_ONLY_WITH_FORCED_PIN, SWIPE and MANUAL_ENTRY, so each of these
        // shows "Swipe card".
        fun describe(cardPromptMode: CardPromptMode): String {
            return when (cardPromptMode) {
                TAP_INSERT_SWIPE -> {
                    Translatable(
                        "onoSDK_insert_or_tap_card",
                        "Tap or Insert card"
                    ).translated()
                }
                TAP_INSERT_SWIPE_WITH_FORCED_PIN -> {
                    Translatable(
                        "onoSDK_insert_or_tap_card",
                        "Tap or Insert card"
                    ).translated()
                }
                INSERT_OR_SWIPE -> {
                    Translatable(
                        "onoSDK_insert_swipe",
                        "Insert or Swipe card"
                    ).translated()
                }
                INSERT_OR_SWIPE_WITH_FORCED_PIN -> {
                    Translatable(
                        "onoSDK_insert_swipe",
                        "Insert or Swipe card"
                    ).translated()
                }
                TAP_INSERT_DIFFERENT_CARD -> {
                    Translatable(
                        "onoSDK_tap_insert_different_card",
                        "Tap or Insert\na different card"
                    ).translated()
                }
                INSERT_ONLY -> {
                    Translatable(
                        "onoSDK_insert_only",
                        "Insert card"
                    ).translated()
                }
                INCORRECT_PIN_INSERT_ONLY -> {
                    Translatable(
                        "onoSDK_incorrect_pin_insert",
                        "Incorrect PIN,\nInsert card"
                    ).translated()
                }
                PHONE -> {
                    Translatable(
                        "onoSDK_see_phone",
                        "Please See Phone"
                    ).translated()
                }
                UNSUPPORTED_CARD -> {
                    Translatable(
                        "onoSDK_unsupported_card",
                        "Card not supported,\ntry another card"
                    ).translated()
                }
                else -> {
                    Translatable(
                        "onoSDK_swipe_only",
                        "Swipe card"
                    ).translated()
                }
            }
        }

        fun fallbackCardPromptMode(
            cardPromptMode: CardPromptMode?,
            presentationMode: PresentationMode
        ): CardPromptMode {
            // Delegates with is55IsoRspCode set to false, so an NFC presentation never yields
            // INCORRECT_PIN_INSERT_ONLY through this overload.
            return fallbackCardPromptMode(
                cardPromptMode = cardPromptMode,
                presentationMode = presentationMode,
                is55IsoRspCode = false
            )
        }

        fun fallbackCardPromptMode(
            cardPromptMode: CardPromptMode?,
            presentationMode: PresentationMode,
            is55IsoRspCode: Boolean
        ): CardPromptMode {
            // The when has no else, so every PresentationMode needs a branch here. A forced-PIN
            // prompt stays forced on fallback. For example, NFC with
            // TAP_INSERT_SWIPE_WITH_FORCED_PIN and is55IsoRspCode false gives
            // INSERT_OR_SWIPE_WITH_FORCED_PIN, while a null cardPromptMode gives INSERT_ONLY.
            return when (presentationMode) {
                PresentationMode.CHIP,
                PresentationMode.CHIP_FALLBACK_TO_SWIPE -> {
                    if (cardPromptMode?.mustForceAskForPinOnSwipe() == true) {
                        SWIPE_ONLY_WITH_FORCED_PIN
                    } else {
                        SWIPE_ONLY
                    }
                }
                PresentationMode.PHONE -> PHONE
                PresentationMode.RETRY -> TAP_INSERT_SWIPE
                PresentationMode.NFC,
                PresentationMode.NFC_FALLBACK_TO_CHIP -> {
                    when {
                        is55IsoRspCode -> {
                            INCORRECT_PIN_INSERT_ONLY
                        }
                        else -> {
                            if (cardPromptMode?.mustForceAskForPinOnSwipe() == true) {
                                INSERT_OR_SWIPE_WITH_FORCED_PIN
                            } else {
                                INSERT_ONLY
                            }
                        }
                    }
                }
                PresentationMode.SWIPE -> INSERT_ONLY
                PresentationMode.UNSUPPORTED_CARD -> UNSUPPORTED_CARD
            }
        }

        // The two tap-insert-swipe modes map to their insert-or-swipe counterparts. Any other tap
        // mode, which is only TAP_INSERT_DIFFERENT_CARD, returns null because it has no
        // equivalent. Every non-tap mode is returned unchanged.
        fun noTapEquivalentCardPromptMode(proposedPromptMode: CardPromptMode): CardPromptMode? {
            return when (proposedPromptMode) {
                TAP_INSERT_SWIPE -> INSERT_OR_SWIPE
                TAP_INSERT_SWIPE_WITH_FORCED_PIN -> INSERT_OR_SWIPE_WITH_FORCED_PIN
                else -> proposedPromptMode.takeIf { !it.canTapCard() }
            }
        }

        // The sets are built once in the companion from values(). With the current names, three
        // modes can tap, seven can insert, seven can swipe and three force a PIN.
        private val tapEnabledPromptModes = values()
            .filter { it.name.contains("TAP", ignoreCase = true) }
            .toSet()

        private val swipeEnabledPromptModes = values()
            .filter { it.name.contains("SWIPE", ignoreCase = true) }
            .toSet()

        private val insertEnabledPromptModes = values()
            .filter { it.name.contains("INSERT", ignoreCase = true) }
            .toSet()

        private val forcePinWhenSwipedModes = values()
            .filter { it.name.contains("WITH_FORCED_PIN", ignoreCase = true) }
            .toSet()
    }
}
