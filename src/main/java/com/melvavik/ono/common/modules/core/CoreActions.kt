/*
 * Defines the Core module's actions as one sealed hierarchy under Group, so a when over
 * CoreActions can be exhaustive. Each action picks its logging base: most extend FullContentOnLog,
 * those carrying a transaction, session errors or feature lists extend ContentOmittedOnLogAction,
 * and one extends ScheduledAction. Data classes carry payloads and get value equality and copy;
 * the payload-free ones are plain classes, so two instances are equal only if they are the same
 * object.
 */
package com.melvavik.ono.common.modules.core

import com.melvavik.ono.common.models.SensitiveString
import com.melvavik.ono.common.modules.core.models.IntegrationAuthentication
import com.melvavik.ono.common.modules.sdk.models.OnoFeature
import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.ono.common.modules.timing.ActivityTimeline
import com.melvavik.ono.common.modules.transaction.models.ATransaction
import com.melvavik.ono.common.modules.transaction.models.ErrorDetails
import com.melvavik.ono.common.modules.transaction.models.Http
import com.melvavik.ono.common.store.Action.ContentOmittedOnLogAction
import com.melvavik.ono.common.store.Action.FullContentOnLog
import com.melvavik.ono.common.store.Action.Group
import com.melvavik.ono.common.store.Action.ScheduledAction
import kotlin.reflect.KClass

/**
 * Actions related to Core
 */
sealed class CoreActions : Group() {
    class ClearAuthentication : FullContentOnLog()
    data class SetBaseCoreURL(val url: String) : FullContentOnLog()
    /**
     * Both fields are nullable, and the token is wrapped in SensitiveString even though this
     * action uses full-content logging.
     */
    data class SetAuthentication(
        val token: SensitiveString?,
        val integrationAuthentication: IntegrationAuthentication?
    ) : FullContentOnLog()
    data class FetchOnoAuthenticationToken(val onoMerchantId: String) : FullContentOnLog()
    /**
     * Pairs the merchant id with the ErrorDetails of the failed fetch attempt.
     */
    data class RetryFetchOnoAuthToken(val onoMerchantId: String, val errorDetails: ErrorDetails) : FullContentOnLog()

    /**
     * Only the client transaction id and terminal serial number go into the log text; with a null
     * terminal the template renders the serial as "null", giving for example "abc123, null".
     */
    data class PushTransactionCompleteData(
        val transaction: ATransaction,
        val terminal: Terminal?,
        val activityTimeline: ActivityTimeline,
        val summarizedTiming: Map<String, Double>
    ) : ContentOmittedOnLogAction(contentForLogging = "${transaction.clientTransactionId}, ${terminal?.serialNumber}")

    /**
     * KClass<out Any> accepts the class of any non-null type.
     */
    data class NullApiInterface(val userClass: KClass<out Any>) : FullContentOnLog()

    class DeviceAndBusinessAssociatedSuccessfully : FullContentOnLog()
    data class DeviceAndBusinessAssociationFailed(
        val coreErrorDetails: Http
    ): FullContentOnLog()

    class TerminalAndBusinessAssociatedSuccessfully : FullContentOnLog()
    data class TerminalAndDeviceAssociationFailed(
        val coreErrorDetails: Http
    ): FullContentOnLog()

    class AssociateThisDeviceWithBusiness : FullContentOnLog()

    /**
     * coreErrorDetails defaults to null, so building it with only a serial number records a report
     * with no error attached.
     */
    data class RkiSuccessReported(
        val serialNumber: String,
        val coreErrorDetails: Http? = null
    ) : FullContentOnLog()

    class GetServiceStatus : FullContentOnLog()
    data class ServiceAuthenticated(
        val authenticationToken: SensitiveString?,
        val integrationAuthentication: IntegrationAuthentication?
    ) : FullContentOnLog()
    class ServiceNotAuthenticated : FullContentOnLog()

    data class FetchUserSessionFailed(
        val coreErrorDetails: Http
    ): ContentOmittedOnLogAction()
    class NoSessionFound : FullContentOnLog()

    /**
     * No contentForLogging argument is passed, so the log text comes from the base class default
     * rather than from the feature list.
     */
    data class CoreFeatureFlags(
        val featureFlags: List<OnoFeature>
    ): ContentOmittedOnLogAction()

    class FetchFeatureFlags: ScheduledAction("FetchFeatureFlags")
}
