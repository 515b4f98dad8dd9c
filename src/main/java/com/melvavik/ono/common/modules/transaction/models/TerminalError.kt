/*
 * Models terminal-side failures as a closed set of ErrorDetails subtypes, so callers can branch
 * exhaustively on the kind of failure. Most subtypes fix the user-facing message from
 * Messages.Error and pass debuggingInfo through unchanged, while a few take the message from the
 * caller. UnhandledAction and UpdateFailed add their own fields to the inherited toMap.
 */
package com.melvavik.ono.common.modules.transaction.models

import com.melvavik.ono.common.models.Translatable
import com.melvavik.ono.common.models.rem
import com.melvavik.ono.common.store.Action
import com.melvavik.ono.common.utils.Messages

sealed class TerminalError(userDescription: Translatable, debuggingInfo: Any?) : ErrorDetails(userDescription, debuggingInfo) {
    class Disconnected(debuggingInfo: Any?) : TerminalError(
        Messages.Error.TERMINAL_DISCONNECTED, debuggingInfo
    )

    /**
     * Shares the disconnected message with Disconnected, so only the type tells the two cases
     * apart.
     */
    class ReleasedConnection(debuggingInfo: Any?) : TerminalError(
        Messages.Error.TERMINAL_DISCONNECTED, debuggingInfo
    )

    class Busy(debuggingInfo: Any?) : TerminalError(
        Messages.Error.TERMINAL_BAD_STATE, debuggingInfo
    )

    class Timeout(userDescription: Translatable, debuggingInfo: Any?) : TerminalError(
        userDescription, debuggingInfo
    )

    class DeviceReset(debuggingInfo: Any?) : TerminalError(
        Messages.Error.TERMINAL_BAD_STATE, debuggingInfo
    )

    class InvalidTLV(debuggingInfo: Any?) : TerminalError(
        Messages.Error.TERMINAL_BAD_STATE, debuggingInfo
    )

    /**
     * This and the next two subtypes default debuggingInfo to null, so they can be built without
     * extra detail.
     */
    class CardRemoved(debuggingInfo: Any? = null) : TerminalError(
        Messages.Error.CARD_REMOVED_ERROR, debuggingInfo
    )

    class PinTimeout(debuggingInfo: Any? = null) : TerminalError(
        Messages.Error.PIN_TIMEOUT_ERROR, debuggingInfo
    )

    class CouldNotReadCard(debuggingInfo: Any? = null) : TerminalError(
        Messages.Error.COULD_NOT_READ_CARD, debuggingInfo
    )

    class CardNotSupported(debuggingInfo: Any?) : TerminalError(
        Messages.Error.CARD_NOT_SUPPORTED, debuggingInfo
    )

    class UnhandledAction(private val errorMessage: String, private val action: Action, debuggingInfo: Any? = null) : TerminalError(
        Messages.Error.TERMINAL_BAD_STATE, debuggingInfo
    ) {
        /**
         * Adding a list of pairs to a map gives a new map; these entries come after the inherited
         * ones and replace any with the same key.
         */
        override fun toMap() = super.toMap() + listOf(
            "errorMessage" to errorMessage,
            "action" to action,
        )
    }

    /**
     * The user-facing description comes from the imported rem extension applied to the given
     * string and the update-failed message.
     */
    class UpdateFailed(private val installation: String, userDescription: String?, debuggingInfo: Any? = null) : TerminalError(
        userDescription.rem(Messages.Error.TERMINAL_UPDATE_FAILED), debuggingInfo
    ) {
        override fun toMap() = super.toMap() + listOf(
            "installationType" to installation
        )
    }

    /**
     * Debugging info is always a one-entry map such as mapOf("queueCommand" to cmd); the three
     * subtypes below differ only by type.
     */
    sealed class Queue constructor(queueCommand: String) : TerminalError(
        Messages.Error.TERMINAL_BAD_STATE, mapOf("queueCommand" to queueCommand)
    ) {
        class ServiceBusy(queueCommand: String) : Queue(queueCommand)
        class ExecutionTimeout(queueCommand: String) : Queue(queueCommand)
        class StartTimeout(queueCommand: String) : Queue(queueCommand)
    }

    class DidNotReceiveTLV(userDescription: Translatable, debuggingInfo: Any?) : TerminalError(
        userDescription, debuggingInfo
    )

    class DidNotReceiveCardReadMode(userDescription: Translatable, debuggingInfo: Any?) : TerminalError(
        userDescription, debuggingInfo
    )

    class SwipeDataMissingMaskedPAN(userDescription: Translatable, debuggingInfo: Any?) : TerminalError(
        userDescription, debuggingInfo
    )

    class Unknown(userDescription: Translatable, debuggingInfo: Any?) : TerminalError(
        userDescription, debuggingInfo
    )
}
