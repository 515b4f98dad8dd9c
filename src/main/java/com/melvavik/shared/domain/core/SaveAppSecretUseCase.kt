/*
 * Writes the given string as the stored secret; a blank value later makes authentication use the
 * secretless overload.
 */
package com.melvavik.shared.domain.core

import com.melvavik.shared.data_prefs.PreferenceStorage
import com.melvavik.shared.domain.common.UseCase

class SaveAppSecretUseCase(
    private val preferenceStorage: PreferenceStorage
) : UseCase<String, Unit>() {

    override fun execute(parameters: String) {
        preferenceStorage.secret = parameters
    }
}
