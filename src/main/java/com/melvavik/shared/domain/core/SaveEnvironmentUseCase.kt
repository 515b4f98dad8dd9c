/*
 * Stores the given string as the environment in preference storage, with no check of the value
 * before it is written.
 */
package com.melvavik.shared.domain.core

import com.melvavik.shared.data_prefs.PreferenceStorage
import com.melvavik.shared.domain.common.UseCase

class SaveEnvironmentUseCase(
    private val preferenceStorage: PreferenceStorage
) : UseCase<String, Unit>() {

    override fun execute(parameters: String) {
        preferenceStorage.environment = parameters
    }
}
