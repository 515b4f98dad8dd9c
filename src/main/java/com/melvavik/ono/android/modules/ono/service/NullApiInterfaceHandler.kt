/*
 * Reports through onError that no API interface was available. It names the API class by its
 * simple name, taken from the service's apiFactory.
 */
package com.melvavik.ono.android.modules.ono.service

import com.melvavik.ono.common.modules.transaction.models.ErrorDetails
import com.melvavik.ono.common.modules.transaction.models.Unclassified

internal class NullApiInterfaceHandler(
    private val onError: (ErrorDetails) -> Unit,
    private val service: OnoApiService
) : () -> Unit {
    override fun invoke() {
        onError(Unclassified.NullApiInterface(service.apiFactory.clazz.simpleName))
    }
}
