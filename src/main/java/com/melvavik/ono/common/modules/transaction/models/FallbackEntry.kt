/*
 * Records that a card read fell back from one presentation mode, with an optional reason and an
 * earlier server transaction id.
 */
package com.melvavik.ono.common.modules.transaction.models

import com.melvavik.ono.common.modules.transaction.enums.PresentationMode

data class FallbackEntry(
    val fallbackFrom: PresentationMode,
    private val fallbackReason: String?,
    private val wasServerTransactionId: String? = null
) {
    /**
     * Null reason or id stay as null values in the map rather than being left out.
     */
    fun getMappedInfo(): Map<String, String?> {
        return mapOf(
            "fallbackFrom" to fallbackFrom.name,
            "fallbackReason" to fallbackReason,
            "wasServerTransactionId" to wasServerTransactionId
        )
    }
}
