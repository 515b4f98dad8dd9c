/*
 * Session response whose data holds a list of OnoFeature values, empty by default.
 */
package com.melvavik.ono.android.api.responses

import com.melvavik.ono.common.modules.sdk.models.OnoFeature

class ApiCoreSessionResponseDTO : ApiResponseDTO() {
    var data: CoreSession? = null

    class CoreSession {
        var features: List<OnoFeature> = listOf()
    }
}
