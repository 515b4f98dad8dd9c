/*
 * Base error type carrying a translatable user message and optional debug data; as a Throwable its
 * message is the Translatable's toString form.
 */
package com.melvavik.ono.common.modules.transaction.models

import com.melvavik.ono.common.models.Translatable

abstract class ErrorDetails(
    val translatableUserDescription: Translatable,
    val debuggingInfo: Any? = null
) : Throwable(translatableUserDescription.toString()) {

    /**
     * A null debuggingInfo becomes the text "null", not a missing value.
     */
    open fun toMap(): Map<String, Any?> = mapOf(
        "userDescription" to translatableUserDescription.defaultValue,
        "debuggingInfo" to debuggingInfo.toString()
    )

    /**
     * For example, Http.NotFound("x") prints roughly as NotFound(userDescription=…,
     * debuggingInfo={statusCode=404, message=x}).
     */
    override fun toString(): String {
        return this::class.simpleName + "(" + toMap().entries.joinToString { "${it.key}=${it.value}" } + ")"
    }

    /**
     * Translated on every read, so it follows the current locale.
     */
    val userDescription: String
        get() = translatableUserDescription.translated()
}
