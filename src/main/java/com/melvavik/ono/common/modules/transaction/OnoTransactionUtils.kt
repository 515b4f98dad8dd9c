/*
 * Stateless helpers that decide card-handling steps from a card service code, the terminal model
 * and the presentation mode.
 */
package com.melvavik.ono.common.modules.transaction

import com.melvavik.ono.common.modules.terminal.enums.TerminalModel
import com.melvavik.ono.common.modules.transaction.enums.CardPromptMode
import com.melvavik.ono.common.modules.transaction.enums.PresentationMode

internal object OnoTransactionUtils {
    /**
     * Reads only the last character: "201" ends in '1', so the result is false. An empty code
     * throws NoSuchElementException.
     */
    fun shouldAskForPin(serviceCode: String): Boolean {
        val pinCheckServiceCodeSuffixes = setOf('0', '3', '5', '6', '7')
        return pinCheckServiceCodeSuffixes.contains(serviceCode.last())
    }

    /**
     * Reads only the first character, so "201" gives true and "101" gives false. An empty code
     * throws.
     */
    fun shouldAttemptChip(serviceCode: String): Boolean {
        val attemptChipServiceCodePrefixes = setOf('2', '6')
        return attemptChipServiceCodePrefixes.contains(serviceCode.first())
    }

    fun getTerminalCompatibleCardPromptMode(
        terminalModel: TerminalModel,
        proposedCardPresentationMode: CardPromptMode,
    ): CardPromptMode {
        // On a SHUTTLE, a tap-capable mode is swapped for its no-tap equivalent, or kept as
        // proposed if no equivalent exists.
        if (terminalModel == TerminalModel.SHUTTLE && proposedCardPresentationMode.canTapCard()) {
            return CardPromptMode.noTapEquivalentCardPromptMode(proposedCardPresentationMode) ?: proposedCardPresentationMode
        }
        return proposedCardPresentationMode
    }

    fun isArpcRequired(terminalModel: TerminalModel?, presentationMode: PresentationMode?): Boolean {
        // NFC defers to the terminal model's rule, and a null model counts as false. CHIP always
        // requires ARPC; any other mode, including null, does not.
        val isArpcRequired: Boolean = if (presentationMode == PresentationMode.NFC) {
            terminalModel?.let { TerminalModel.requireArpcForNfc(it) } ?: false
        } else
            presentationMode == PresentationMode.CHIP

        return isArpcRequired
    }
}
