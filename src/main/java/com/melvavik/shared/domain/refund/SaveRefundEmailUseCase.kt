/*
 * Stores the given string as the refund email in preferences, overwriting any earlier one;
 * GetRefundEmailUseCase reads it back.
 */
package com.melvavik.shared.domain.refund

import com.melvavik.shared.data_prefs.PreferenceStorage
import com.melvavik.shared.domain.common.UseCase

class SaveRefundEmailUseCase(private val preferenceStorage: PreferenceStorage) : UseCase<String, Unit>() {

    override fun execute(parameters: String) {
        preferenceStorage.refundEmail = parameters
    }

}
