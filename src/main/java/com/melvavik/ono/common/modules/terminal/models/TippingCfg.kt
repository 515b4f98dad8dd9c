/*
 * Models how a tip is handled: either the card machine asks for it or skips it, or a tip amount is
 * already part of the transaction amount.
 */
package com.melvavik.ono.common.modules.terminal.models

import com.melvavik.ono.common.models.Either
import kotlin.math.max

sealed interface TippingCfg {

    data class AskOnCardMachine(
        private val shouldAskForTip: Boolean
    ) : TippingCfg, Either.Left<Boolean, Int>(shouldAskForTip)

    data class ValueIncludedInTransactionAmount(
        private val includedTipAmount: Int
    ) : TippingCfg, Either.Right<Boolean, Int>(max(0, includedTipAmount))

    companion object {
        val DO_NOT_ASK_FOR_TIP = AskOnCardMachine(false)
        private val ASK_FOR_TIP_ON_CARD_MACHINE = AskOnCardMachine(true)
    }
}
