/*
 * Represents a print outcome, either the shared Successful singleton or an Error with a code and a
 * message.
 */
package com.melvavik.ono.common.modules.print.models

import com.melvavik.ono.common.modules.print.enums.OnoPrinterStatus

sealed class OnoPrintResult {
    object Successful : OnoPrintResult()

    data class Error(
        private val errorCode: Int,
        val message: String
    ) : OnoPrintResult() {
        /**
         * Uses the printer status's toString() text as the message.
         */
        constructor(errorCode: Int, printerStatus: OnoPrinterStatus) : this(
            errorCode,
            printerStatus.toString()
        )
    }
}
