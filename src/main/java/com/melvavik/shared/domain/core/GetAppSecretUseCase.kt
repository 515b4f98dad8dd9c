/*
 * Returns the secret held in preference storage, read again on each execute call rather than kept
 * here.
 */
package com.melvavik.shared.domain.core

import com.melvavik.shared.data_prefs.PreferenceStorage
import com.melvavik.shared.domain.common.UseCase

class GetAppSecretUseCase(
    private val preferenceStorage: PreferenceStorage
) : UseCase<Unit, String>() {

    override fun execute(parameters: Unit): String {
        return preferenceStorage.secret
    }
}
