/*
 * Posts the stored login body to the device login endpoint of the API passed at invoke time. The
 * result goes to DeviceLoginSuccess or DeviceLoginFailure, and both report back only through the
 * service's dispatch.
 */
package com.melvavik.ono.android.modules.ono.service

import com.melvavik.ono.android.api.OnoApiInterface
import com.melvavik.ono.android.utils.call
import com.melvavik.ono.common.api.bodies.OnoLoginBody

internal class DeviceLoginCall(
    private val deviceLoginBody: OnoLoginBody,
    private val service: OnoApiService
) : (OnoApiInterface) -> Unit {

    override fun invoke(api: OnoApiInterface) {
        call(
            call = api.deviceLogin(
                body = this.deviceLoginBody
            ),
            onSuccess = DeviceLoginSuccess(
                service = this.service
            ),
            onFailure = DeviceLoginFailure(
                service = this.service
            )
        )
    }
}
