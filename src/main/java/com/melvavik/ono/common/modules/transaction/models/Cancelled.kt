/*
 * Error details for the three sources that can cancel a transaction: the app, the terminal and the
 * SDK itself, each with a fixed user message.
 */
package com.melvavik.ono.common.modules.transaction.models

import com.melvavik.ono.common.models.Translatable
import com.melvavik.ono.common.utils.Messages

internal sealed class Cancelled(
    userDescription: Translatable, debuggingInfo: Any?
) : ErrorDetails(userDescription, debuggingInfo) {
    class ByApp(debuggingInfo: String?) : Cancelled(Messages.Error.TRANSACTION_CANCELLED_FROM_APP, debuggingInfo)
    class ByTerminal(debuggingInfo: String?) : Cancelled(Messages.Error.TRANSACTION_CANCELLED_BY_USER, debuggingInfo)
    /**
     * The user sees only the generic unknown-error message; the cancelling component and reason go
     * into debuggingInfo as a map, where the reason may be null.
     */
    class BySDK(cancellingComponentName: String, cancelReason: String?) : Cancelled(
        Messages.Error.UNKNOWN_ERROR_OCCURRED,
        mapOf("cancelledBy" to cancellingComponentName, "cancelReason" to cancelReason)
    )
}
