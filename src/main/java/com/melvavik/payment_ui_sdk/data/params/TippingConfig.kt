/*
 * Wraps a TippingCfg value. Because the constructor is private, callers get instances only from
 * the companion's two shared constants or its factory, and the private setter keeps the wrapped
 * value fixed after creation.
 */
package com.melvavik.payment_ui_sdk.data.params

import com.melvavik.ono.common.modules.terminal.models.TippingCfg

class TippingConfig {

    companion object {
        val DO_NOT_ASK_FOR_TIP: TippingConfig =
            TippingConfig(TippingCfg.AskOnCardMachine(false))
        val ASK_FOR_TIP_ON_CARD_MACHINE: TippingConfig =
            TippingConfig(TippingCfg.AskOnCardMachine(true))
        /**
         * Builds a new instance on each call and passes the tip in cents through unchanged.
         */
        fun INCLUDE_TIP_IN_AMOUNT(
            tipInCents: Int
        ): TippingConfig = TippingConfig(
            TippingCfg.ValueIncludedInTransactionAmount(tipInCents)
        )
    }

    private constructor(tippingCfg: TippingCfg) {
        this.tippingCfg = tippingCfg
    }

    var tippingCfg: TippingCfg
        private set
}
