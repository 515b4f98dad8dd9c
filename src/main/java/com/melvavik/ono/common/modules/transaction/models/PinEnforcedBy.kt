/*
 * Records what forced PIN entry: either the switch, through a card prompt mode, or the card's
 * service code, which is embedded in the fixed description text.
 */
package com.melvavik.ono.common.modules.transaction.models

import com.melvavik.ono.common.modules.transaction.enums.CardPromptMode

sealed class PinEnforcedBy(private val description: String) {
    data class OnoCardPromptMode(private val cardPromptMode: CardPromptMode) :
        PinEnforcedBy("PIN is enforce by the Switch")

    data class CardServiceCode(private val serviceCode: String) :
        PinEnforcedBy("PIN is enforce by the card's service code $serviceCode")
}
