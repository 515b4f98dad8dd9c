/*
 * Describes invalid transaction input as error details, each case giving ErrorDetails a
 * translatable message for the user and optional debugging data. Being sealed, a `when` over these
 * cases can cover them all without an else branch.
 */
package com.melvavik.ono.common.modules.transaction.models

import com.melvavik.ono.common.models.Translatable
import com.melvavik.ono.common.utils.Messages.Error

sealed class Invalid(
    userDescription: Translatable,
    debuggingInfo: Any?
) : ErrorDetails(translatableUserDescription = userDescription, debuggingInfo = debuggingInfo) {
    /**
     * The rejected currency, which may be null, goes into the user message rather than into the
     * debugging data.
     */
    class Currency(private val currency: String?, debuggingInfo: Any? = null) : Invalid(
        userDescription = Error.invalidCurrencyProvided(currency),
        debuggingInfo = debuggingInfo
    )

    class Amount(private val amountInCents: Long?, debuggingInfo: Any? = null) : Invalid(
        userDescription = Error.invalidAmountValue(amountInCents),
        debuggingInfo = debuggingInfo
    )

    /**
     * The rejected UUID goes only into the debugging map, under the key "clientId", because the
     * user message is a fixed constant.
     */
    class ClientTransactionId(private val clientTransactionUUID: String?) : Invalid(
        userDescription = Error.INVALID_CLIENT_TRANSACTION_ID,
        debuggingInfo = mapOf("clientId" to clientTransactionUUID)
    )

    /**
     * This case carries no value and no debugging data.
     */
    class TransactionId : Invalid(
        userDescription = Error.NO_SWITCH_TRANSACTION_ID,
        debuggingInfo = null
    )
}
