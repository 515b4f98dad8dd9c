/*
 * Reports the user as authenticated when preference storage holds a non-blank API token, the value
 * the auth use cases write.
 */
package com.melvavik.shared.domain.auth

import com.melvavik.shared.data_prefs.PreferenceStorage
import com.melvavik.shared.domain.common.UseCase

class IsAuthenticatedUseCase(private val preferenceStorage: PreferenceStorage) : UseCase<Unit, Boolean>() {

    override fun execute(parameters: Unit) = preferenceStorage.apiToken.isNotBlank()
}
