/*
 * Wraps a printer status in a new PrinterStatusBinding so views can bind to it.
 */
package com.melvavik.payment_ui_sdk.presentation.binding.printing

import com.melvavik.ono.common.modules.print.enums.OnoPrinterStatus

object PrinterStatusBindingConverter {

    fun fromData(printerStatus: OnoPrinterStatus): PrinterStatusBinding {
        return PrinterStatusBinding().apply { status = printerStatus }
    }
}
