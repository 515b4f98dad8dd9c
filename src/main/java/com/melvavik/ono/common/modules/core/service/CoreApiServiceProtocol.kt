/*
 * Declares the calls a core API service must implement: updating the base URL and credentials,
 * fetching features and tokens, linking this device to a terminal or business, and reporting
 * outcomes. Implementations receive an Action dispatch function, which is passed straight to
 * Dispatcher.
 */
package com.melvavik.ono.common.modules.core.service

import com.melvavik.ono.common.models.SensitiveString
import com.melvavik.ono.common.modules.core.models.DebuggingInfo
import com.melvavik.ono.common.modules.core.models.IntegrationAuthentication
import com.melvavik.ono.common.store.Action
import com.melvavik.ono.common.store.Dispatcher

abstract class CoreApiServiceProtocol(dispatch: (Action) -> Unit) : Dispatcher(dispatch) {
    abstract fun baseURLUpdated(baseUrl: String)
    abstract fun authenticationUpdated(
        authenticationToken: SensitiveString?,
        integrationAuthentication: IntegrationAuthentication?
    )

    abstract fun clearAuthentication()
    abstract fun fetchUserFeatures()
    abstract fun fetchOnoAuthenticationToken(
        onoMerchantId: String,
        coreUserAuthenticationToken: SensitiveString?,
        coreIntegrationAuthentication: IntegrationAuthentication?
    )

    abstract fun linkThisDeviceWithTerminal(deviceTerminalMap: Map<String, String>)
    abstract fun linkThisDeviceWithBusiness(deviceMap: Map<String, String>)
    abstract fun rkiSuccessful(serialNumber: String)
    /**
     * Foreground outcomes carry a DebuggingInfo object, while the background variants below take
     * their debugging details as a String.
     */
    abstract fun transactionApproved(clientTransactionId: String, debuggingInfo: DebuggingInfo)
    abstract fun transactionFailed(clientTransactionId: String, debuggingInfo: DebuggingInfo)
    abstract fun backgroundTransactionApproved(clientTransactionId: String, debuggingInfo: String)
    abstract fun backgroundTransactionFailed(clientTransactionId: String, debuggingInfo: String)
    /**
     * Both this and clearCachedTransactionToken accept null, so implementations must handle an
     * absent ID.
     */
    abstract fun updateClientTransactionId(clientTransactionId: String?)
    abstract fun clearCachedTransactionToken(onoMerchantId: String?)
}
