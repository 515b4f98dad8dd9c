/*
 * Reads the refund email stored in preferences and returns it as is; SaveRefundEmailUseCase writes
 * the same property.
 */
package com.melvavik.shared.domain.refund

import com.melvavik.shared.data_prefs.PreferenceStorage
import com.melvavik.shared.domain.common.UseCase

class GetRefundEmailUseCase(private val preferenceStorage: PreferenceStorage) : UseCase<Unit, String>() {

    override fun execute(parameters: Unit): String {
        return preferenceStorage.refundEmail
    }

}
