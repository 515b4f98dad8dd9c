/*
 * Reads the stored secret, API token and merchant id, then calls one of two repository
 * authenticate overloads depending on the secret.
 */
package com.melvavik.shared.domain.core

import com.melvavik.shared.data.OnoSDKRepository
import com.melvavik.shared.data_prefs.PreferenceStorage
import com.melvavik.shared.domain.common.UseCase

class AuthenticateOnoSDKUseCase(
    private val preferenceStorage: PreferenceStorage,
    private val repository: OnoSDKRepository
) : UseCase<Unit, Unit>() {

    override fun execute(parameters: Unit) {
        val secret = preferenceStorage.secret
        val apiToken = preferenceStorage.apiToken
        val merchantId = preferenceStorage.onoMerchantId
        // A blank secret, whether empty or whitespace only, selects the overload that sends only
        // the token and merchant id.
        if(secret.isNotBlank()) {
            repository.authenticate(secret, apiToken, merchantId)
        } else {
            repository.authenticate(apiToken, merchantId)
        }
    }
}
