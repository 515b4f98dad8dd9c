/*
 * Sealed ErrorDetails hierarchy for remote key injection failures, so a when over RKIError can
 * cover every case. NullTerminal and TerminalDisconnected fix their own user message, while the
 * other subclasses take one from the caller. Every subclass forwards its description and debugging
 * info unchanged to ErrorDetails.
 */
package com.melvavik.ono.common.modules.transaction.models

import com.melvavik.ono.common.models.Translatable
import com.melvavik.ono.common.utils.Messages.Error
import com.melvavik.ono.common.utils.Messages.Terminal

sealed class RKIError constructor(
    userDescription: Translatable,
    debuggingInfo: Any?
) : ErrorDetails(translatableUserDescription = userDescription, debuggingInfo = debuggingInfo) {
    class NullTerminal(debuggingInfo: Any? = null) :
        RKIError(Error.NULL_TERMINAL, debuggingInfo)

    class TerminalDisconnected(debuggingInfo: Any? = null) :
        RKIError(Terminal.RKI.TERMINAL_DISCONNECTED, debuggingInfo)

    class P2PEError(
        userDescription: Translatable,
        debuggingInfo: Any? = null
    ) : RKIError(
        userDescription, debuggingInfo
    )

    class DifferentTerminalExpected(
        userDescription: Translatable,
        debuggingInfo: Any? = null
    ) : RKIError(
        userDescription, debuggingInfo
    )

    /**
     * Unlike its siblings, Unknown has no default for debuggingInfo, so callers must pass it, even
     * as null.
     */
    class Unknown(
        userDescription: Translatable,
        debuggingInfo: Any?
    ) : RKIError(
        userDescription,
        debuggingInfo
    )
}
