/*
 * Printer states: conditions reported by the device, states marking checks and jobs in progress,
 * and OtherError carrying a raw status code that may be null.
 */
package com.melvavik.ono.common.modules.print.enums

sealed class OnoPrinterStatus {

    object Ready : OnoPrinterStatus()
    object Printing : OnoPrinterStatus()
    object OutOfPaper : OnoPrinterStatus()
    object OverHeating : OnoPrinterStatus()
    object Busy : OnoPrinterStatus()
    object Faulty: OnoPrinterStatus()
    object NoDevice: OnoPrinterStatus()
    object Unknown : OnoPrinterStatus()

    object CheckingStatus : OnoPrinterStatus()
    object PrintRequested : OnoPrinterStatus()
    object PrintingComplete : OnoPrinterStatus()

    data class OtherError(val status: Int?) : OnoPrinterStatus()

    /**
     * Gives the object members their plain class name, such as "Ready". OtherError, being a data
     * class, generates its own toString that includes its status.
     */
    override fun toString(): String {
        return this::class.simpleName ?: super.toString()
    }
}
