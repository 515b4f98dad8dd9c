/*
 * Coroutine exception handler that forwards any uncaught exception to the service listener, tagged
 * with the command type it was created for, together with the exception's localized message and
 * the throwable itself.
 */
package com.melvavik.ono.android.miura.service

import com.melvavik.ono.common.miura.service.miura.MiuraCommandType
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class AsyncExceptionHandler(key: CoroutineExceptionHandler.Key,
                            private val service: MiuraSDKService,
                            private val asyncProcessID: MiuraCommandType)
    : AbstractCoroutineContextElement(key), CoroutineExceptionHandler  {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        service.listener.onAsyncProcessException(asyncProcessID, exception.localizedMessage, exception)
    }
}
