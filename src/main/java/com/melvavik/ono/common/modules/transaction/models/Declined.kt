/*
 * Error details for declined transactions: a plain decline by card or terminal, and a decline that
 * keeps the error and state that caused it.
 */
package com.melvavik.ono.common.modules.transaction.models

import com.melvavik.ono.common.models.Translatable
import com.melvavik.ono.common.modules.transaction.enums.TransactionState
import com.melvavik.ono.common.utils.Messages

internal sealed class Declined(userDescription: Translatable, debuggingInfo: Any?) :
    ErrorDetails(userDescription, debuggingInfo) {
    /**
     * Falls back to the standard card-or-terminal decline message when no user description is
     * given.
     */
    class ByTerminalOrCard(debuggingInfo: Any? = null, userDescription: Translatable? = null) : Declined(
        userDescription = userDescription ?: Messages.Error.TRANSACTION_DECLINED_BY_CARD_OR_TERMINAL,
        debuggingInfo = debuggingInfo
    )

    /**
     * Carries the state the transaction had reached and the error that triggered the decline, so
     * both show in logs.
     */
    class WithNonFinalState(
        private val nonFinalState: TransactionState?,
        private val originalError: ErrorDetails,
        debuggingInfo: Any? = null
    ) : Declined(Messages.Error.TRANSACTION_DECLINED, debuggingInfo) {

        /**
         * The "debuggingInfo" entry here replaces the string form from the base map with the raw
         * value, and the original error is nested as its own map.
         */
        override fun toMap(): Map<String, Any?> = super.toMap() + mapOf(
            "debuggingInfo" to debuggingInfo,
            "nonFinalState" to nonFinalState?.name,
            "originalError" to originalError.toMap()
        )
    }
}
