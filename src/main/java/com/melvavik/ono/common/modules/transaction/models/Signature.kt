/*
 * Holds signature data with its encoding and media type and can serialise it as a data URI.
 */
package com.melvavik.ono.common.modules.transaction.models

data class Signature(
    private val data: String,
    private val encoding: String,
    private val mediaType: String
) {
    val isBlank: Boolean
        get() = data.isBlank()

    /**
     * Reports only blank or non-blank and never includes the signature data itself.
     */
    override fun toString() = if (isBlank) "Blank" else "Non-Blank"

    // Data URI form: data:<mediaType>;<encoding>,<data>
    val serializedString: String
        get() = "data:$mediaType;$encoding,$data"
}
