/*
 * Authenticates through the repository with an email request, stores the returned credentials in
 * preference storage when they are present, and returns the same Auth to the caller.
 */
package com.melvavik.shared.domain.auth

import com.melvavik.shared.data.AuthRepository
import com.melvavik.shared.data.api.auth.Auth
import com.melvavik.shared.data.api.auth.EmailAuthRequest
import com.melvavik.shared.data_prefs.PreferenceStorage
import com.melvavik.shared.domain.common.UseCase

class AuthWithEmailUseCase(private val preferenceStorage: PreferenceStorage,
                           private val repository: AuthRepository) : UseCase<EmailAuthRequest, Auth>() {

    override fun execute(parameters: EmailAuthRequest): Auth = repository.authenticateWithEmail(parameters).apply {
                // Save token
                if (apiToken?.isNotBlank() == true && onoMerchantId?.isNotBlank() == true) {
                    // Reached only when the token and merchant id are both non-null and non-blank;
                    // a null integrator name or UUID is stored as an empty string.
                    preferenceStorage.apiToken = apiToken
                    preferenceStorage.onoMerchantId = onoMerchantId
                    preferenceStorage.integratorName = integratorName ?: ""
                    preferenceStorage.integratorUUID = integratorUUID ?: ""
                }
            }
}
