/*
 * Stores the given string as the merchant id, which the authenticate use case later reads along
 * with the token.
 */
package com.melvavik.shared.domain.core

import com.melvavik.shared.data_prefs.PreferenceStorage
import com.melvavik.shared.domain.common.UseCase

class SaveOnoMerchantIdUseCase(
    private val preferenceStorage: PreferenceStorage
) : UseCase<String, Unit>() {

    override fun execute(parameters: String) {
        preferenceStorage.onoMerchantId = parameters
    }
}
