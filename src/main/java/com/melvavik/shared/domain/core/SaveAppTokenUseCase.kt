/*
 * Stores the given string as the API token, which the authenticate use case later reads from
 * preference storage.
 */
package com.melvavik.shared.domain.core

import com.melvavik.shared.data_prefs.PreferenceStorage
import com.melvavik.shared.domain.common.UseCase

class SaveAppTokenUseCase(
    private val preferenceStorage: PreferenceStorage
) : UseCase<String, Unit>() {

    override fun execute(parameters: String) {
        preferenceStorage.apiToken = parameters
    }
}
