/*
 * Maps an authentication response into the app's Auth model, copying the token and merchant id and
 * leaving both integrator fields null when the response has no integrator.
 */
package com.melvavik.shared.data.api.auth.converter

import com.melvavik.shared.data.api.auth.Auth
import com.melvavik.shared.data.api.auth.AuthResponse

internal object AuthConverter {
    fun fromResponse(response: AuthResponse): Auth {
        return Auth(
            apiToken = response.data.apiToken,
            onoMerchantId = response.data.onoMerchantID,
            integratorName = response.data.integrator?.name,
            integratorUUID = response.data.integrator?.uuid
        )
    }
}
