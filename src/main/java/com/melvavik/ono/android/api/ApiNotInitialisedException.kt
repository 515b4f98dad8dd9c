/*
 * Declares an IOException whose only constructor takes the underlying cause.
 */
package com.melvavik.ono.android.api

import java.io.IOException

class ApiNotInitialisedException(cause: Throwable) : IOException(cause)
