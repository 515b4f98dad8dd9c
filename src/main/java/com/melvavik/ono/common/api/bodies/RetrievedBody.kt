/*
 * Wraps either a retrieved value of type T or an error message; both default to null.
 */
package com.melvavik.ono.common.api.bodies

data class RetrievedBody<T>(val body: T? = null, val error: String? = null)
