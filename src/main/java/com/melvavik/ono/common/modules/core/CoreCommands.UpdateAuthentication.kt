package com.melvavik.ono.common.modules.core

import com.melvavik.ono.common.models.SensitiveString
import com.melvavik.ono.common.modules.core.models.IntegrationAuthentication
import com.melvavik.ono.common.store.Command

/**
 * Both fields are nullable, so a command may carry neither credential.
 */
data class UpdateAuthentication(
    val authenticationToken: SensitiveString?,
    val integrationAuthentication: IntegrationAuthentication?
) : Command.FullContentOnLog()
