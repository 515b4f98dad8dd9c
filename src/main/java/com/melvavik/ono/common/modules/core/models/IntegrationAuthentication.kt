/*
 * Bundles a secret and a token, each kept as a SensitiveString.
 */
package com.melvavik.ono.common.modules.core.models

import com.melvavik.ono.common.models.SensitiveString

data class IntegrationAuthentication(val secret: SensitiveString, val token: SensitiveString)
