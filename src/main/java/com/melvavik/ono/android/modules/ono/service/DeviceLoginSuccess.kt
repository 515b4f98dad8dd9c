/*
 * Converts the device login response with toOnoDeviceLoginResult and dispatches it as
 * OnoActions.DeviceLoginResponse together with the HTTP status code, so downstream handlers get
 * both the login data and the status.
 */
package com.melvavik.ono.android.modules.ono.service

import com.melvavik.ono.android.api.responses.ApiOnoDeviceLoginResponseDTO
import com.melvavik.ono.common.modules.ono.OnoActions

internal class DeviceLoginSuccess(
    private val service: OnoApiService
) : (Int, ApiOnoDeviceLoginResponseDTO) -> Unit {

    override fun invoke(status: Int, data: ApiOnoDeviceLoginResponseDTO) {
        this.service.dispatch(
            OnoActions.DeviceLoginResponse(
                loginData = data.toOnoDeviceLoginResult(),
                statusCode = status
            )
        )
    }
}
