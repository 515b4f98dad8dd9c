/*
 * Holds the core module's store state: base URL, the two kinds of credentials, auth-token retry
 * counters, per-manufacturer terminal configs and an API-tries counter.
 */
package com.melvavik.ono.common.modules.core

import com.melvavik.ono.common.models.SensitiveString
import com.melvavik.ono.common.modules.core.models.IntegrationAuthentication
import com.melvavik.ono.common.modules.terminal.enums.Manufacturer
import com.melvavik.ono.common.modules.terminal.models.TerminalConfig
import com.melvavik.ono.common.store.StoreData

data class CoreStateData(
    val baseUrl: String?,
    val authenticationToken: SensitiveString?,
    val integrationAuthentication: IntegrationAuthentication?,
    val onoAuthTokenFetchAttempts: Int = 0,
    val maxAttemptsToFetchOnoAuthToken: Int = 3,
    val terminalConfigs: Map<Manufacturer, TerminalConfig>,
    val unhandledApiTriesBeforeBaseUrlConfig: Int = 0,
) : StoreData {
    /**
     * Computed at construction, so every copy() re-evaluates it; either credential alone is
     * enough.
     */
    val hasAuthentication = authenticationToken != null || integrationAuthentication != null
}
