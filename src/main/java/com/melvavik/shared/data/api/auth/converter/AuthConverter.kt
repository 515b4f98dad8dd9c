package com.melvavik.shared.data.api.auth.converter

import com.melvavik.shared.data.api.auth.Auth
import com.melvavik.shared.data.api.auth.AuthResponse

internal object AuthConverter {
    fun fromResponse(response: AuthResponse): Auth {
        return Auth(
            token = response.data.apiToken,
            onoMerchantID = response.data.onoMerchantID,
            integrationName = response.data.integrator?.name,
            integrationUUID = response.data.integrator?.uuid
        )
    }
}
