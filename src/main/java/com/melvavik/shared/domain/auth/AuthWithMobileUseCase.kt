/*
 * Authenticates through the repository with a mobile request, stores the returned credentials in
 * preference storage when they are present, and returns the same Auth unchanged.
 */
package com.melvavik.shared.domain.auth

import com.melvavik.shared.data.AuthRepository
import com.melvavik.shared.data.api.auth.Auth
import com.melvavik.shared.data.api.auth.MobileAuthRequest
import com.melvavik.shared.data_prefs.PreferenceStorage
import com.melvavik.shared.domain.common.UseCase

class AuthWithMobileUseCase(private val preferenceStorage: PreferenceStorage,
                            private val repository: AuthRepository) : UseCase<MobileAuthRequest, Auth>() {

    override fun execute(parameters: MobileAuthRequest): Auth = repository.authenticateWithMobile(parameters).apply {
        // Save token
        if (apiToken?.isNotBlank() == true && onoMerchantId?.isNotBlank() == true) {
            // Runs only if the token and merchant id are both non-blank; a null integrator UUID or
            // name is saved as an empty string.
            preferenceStorage.apiToken = apiToken
            preferenceStorage.onoMerchantId = onoMerchantId
            preferenceStorage.integratorUUID = integratorUUID ?: ""
            preferenceStorage.integratorName = integratorName ?: ""
        }
    }
}
