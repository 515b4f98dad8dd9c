/*
 * Wraps a print result in a new PrintBinding, passing the same object through unchanged.
 */
package com.melvavik.payment_ui_sdk.presentation.binding.printing

import com.melvavik.ono.common.modules.print.models.OnoPrintResult

object PrintBindingConverter {

    fun fromData(printResult: OnoPrintResult): PrintBinding {
        return PrintBinding().apply { result = printResult }
    }
}
