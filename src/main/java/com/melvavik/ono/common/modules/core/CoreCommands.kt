package com.melvavik.ono.common.modules.core

import com.melvavik.ono.common.logging.Logger
import com.melvavik.ono.common.models.SensitiveString
import com.melvavik.ono.common.modules.core.models.DebuggingInfo
import com.melvavik.ono.common.modules.core.models.IntegrationAuthentication
import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.ono.common.store.Command

/**
 * Commands related to Core
 */
sealed class CoreCommands : Command.Group() {
    data class AssociateTerminalWithThisDevice(val deviceIdentifierAndTerminal: Map<String, String>) : Command.FullContentOnLog() {
        /**
         * Builds a two-entry map: the logger's device-identifier key, and "readerSerialNumber" mapped
         * to the terminal's serial number.
         */
        constructor(deviceIdentifier: String, terminal: Terminal): this(
            deviceIdentifierAndTerminal = mapOf(
                Logger.KEY_DEVICE_IDENTIFIER to deviceIdentifier,
                "readerSerialNumber" to terminal.serialNumber
            )
        )
    }

    /**
     * Device data is free-form string pairs; no keys are fixed here.
     */
    data class AssociateThisDeviceWithBusiness(val deviceData: Map<String, String>) : Command.ContentOmittedOnLogCommand()

    /**
     * Unlike TransactionApproved, no transaction id is passed to the Command base.
     */
    data class BackgroundTransactionApproved(val transactionId: String, val debugData: String) : Command.ContentOmittedOnLogCommand()

    /**
     * As with the approved case, the transaction id is not passed to the Command base.
     */
    data class BackgroundTransactionFailed(val transactionId: String, val debugData: String) : Command.ContentOmittedOnLogCommand()

    /**
     * Carries no data; as a plain class, instances compare by identity only.
     */
    class ClearAuthentication : Command.FullContentOnLog()

    /**
     * onoMerchantId may be null, so handlers must accept the null case.
     */
    data class ClearCachedTransactionToken(val onoMerchantId: String?) : Command.FullContentOnLog()

    /**
     * No payload; each instance is equal only to itself, not to others.
     */
    class FetchFeatures : Command.LoggedOnDebugOnlyFullContent()

    /**
     * The merchant id is required; the token and integration authentication may each be null.
     */
    data class FetchOnoAuthenticationToken(
        val onoMerchantId: String,
        val authenticationToken: SensitiveString?,
        val integrationAuthentication: IntegrationAuthentication?
    ) : Command.FullContentOnLog()

    /**
     * Counterpart of ServiceReady; no payload, and instances compare by identity alone.
     */
    class ServiceNotReady : Command.LoggedOnDebugOnlyFullContent()

    /**
     * Counterpart of ServiceNotReady; carries nothing, so equality is reference equality.
     */
    class ServiceReady : Command.LoggedOnDebugOnlyFullContent()

    /**
     * Only clientTransactionId goes to the base constructor; debuggingInfo does not.
     */
    data class TransactionApproved(val clientTransactionId: String, val debuggingInfo: DebuggingInfo) : Command.ContentOmittedOnLogCommand(
        clientTransactionId
    )

    /**
     * Same split as TransactionApproved: the id is passed to the base, debuggingInfo is not.
     */
    data class TransactionFailed(val clientTransactionId: String, val debuggingInfo: DebuggingInfo) : Command.ContentOmittedOnLogCommand(
        clientTransactionId
    )

    /**
     * Both fields are nullable, so a command may carry neither credential.
     */
    data class UpdateAuthentication(
        val authenticationToken: SensitiveString?,
        val integrationAuthentication: IntegrationAuthentication?
    ) : Command.FullContentOnLog()

    /**
     * baseURL is taken as given; no format check happens here.
     */
    data class UpdateBaseURL(val baseURL: String) : Command.LoggedOnDebugOnlyFullContent()
}
