package com.melvavik.ono.common.modules.core

import com.melvavik.ono.common.models.SensitiveString
import com.melvavik.ono.common.modules.core.models.IntegrationAuthentication
import com.melvavik.ono.common.store.Command

/**
 * The merchant id is required; the token and integration authentication may each be null.
 */
data class FetchOnoAuthenticationToken(
    val onoMerchantId: String,
    val authenticationToken: SensitiveString?,
    val integrationAuthentication: IntegrationAuthentication?
) : Command.FullContentOnLog()
