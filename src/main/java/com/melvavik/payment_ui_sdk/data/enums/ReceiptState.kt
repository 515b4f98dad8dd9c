/*
 * Models receipt handling as a closed set of states; only Initial is open for subclassing, and
 * only Error requires a message.
 */
package com.melvavik.payment_ui_sdk.data.enums

sealed class ReceiptState {

    open class Initial : ReceiptState()

    data class Valid(private val message: String? = null) : ReceiptState()

    data class InProgress(
        val message: String? = null,
        private val progress: Int? = 0
    ) : ReceiptState()

    data class Complete(val message: String? = null) : ReceiptState()

    data class Error(val message: String) : ReceiptState()
}
