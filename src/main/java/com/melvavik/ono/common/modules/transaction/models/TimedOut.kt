/*
 * Groups timeouts that occur while waiting on the cardholder, each tied to a fixed Messages.Error
 * description, with debuggingInfo passed through to ErrorDetails.
 */
package com.melvavik.ono.common.modules.transaction.models

import com.melvavik.ono.common.models.Translatable
import com.melvavik.ono.common.utils.Messages

sealed class TimedOut(userDescription: Translatable, debuggingInfo: Any?) : ErrorDetails(userDescription, debuggingInfo) {
    class AwaitingCard(debuggingInfo: Any?) : TimedOut(
        Messages.Error.CARD_NOT_PRESENTED_IN_TIME, debuggingInfo
    )

    class DuringApplicationSelection(debuggingInfo: Any?) : TimedOut(
        Messages.Error.APP_SELECTION_TIMEOUT_ERROR, debuggingInfo
    )

    class DuringSignature(debuggingInfo: Any?) : TimedOut(
        Messages.Error.NO_SIGNATURE_PROVIDED, debuggingInfo
    )
}
