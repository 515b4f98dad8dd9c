/*
 * Device login response whose merchant and transaction token are private; toOnoDeviceLoginResult
 * exposes both unchanged, nulls included.
 */
package com.melvavik.ono.android.api.responses

import com.melvavik.ono.common.modules.transaction.models.OnoDeviceLoginResult

class ApiOnoDeviceLoginResponseDTO: ApiResponseDTO() {
    private var merchant: OnoDeviceLoginResult.Merchant? = null
    private var transactionToken: String? = null

    fun toOnoDeviceLoginResult(): OnoDeviceLoginResult =
        OnoDeviceLoginResult(transactionToken, merchant)
}
