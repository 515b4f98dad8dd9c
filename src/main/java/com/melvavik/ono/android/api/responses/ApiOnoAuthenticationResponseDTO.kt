/*
 * Response wrapper whose data holds an optional token string.
 */
package com.melvavik.ono.android.api.responses

class ApiOnoAuthenticationResponseDTO: ApiResponseDTO() {
    var data: OnoAuthResponse? = null

    class OnoAuthResponse {
        var token: String? = null
    }
}
