/*
 * Clears six preference keys by name, then clears the SDK logs.
 */
package com.melvavik.shared.domain.core

import com.melvavik.ono.common.OnoSDK
import com.melvavik.shared.data_prefs.PreferenceStorage
import com.melvavik.shared.domain.common.UseCase

class LogoutUseCase(
    private val preferenceStorage: PreferenceStorage,
) : UseCase<Unit, Unit>() {

    override fun execute(parameters: Unit) {
        // The secret and environment setters have no matching key in this list, so this use case
        // leaves whatever they stored in place.
        preferenceStorage.clearPreference("onoMerchantId")
        preferenceStorage.clearPreference("apiToken")
        preferenceStorage.clearPreference("terminal")
        preferenceStorage.clearPreference("integratorName")
        preferenceStorage.clearPreference("integratorUUID")
        preferenceStorage.clearPreference("refundEmail")
        OnoSDK.clearLogs()
    }
}
