/*
 * Commands the store issues to the printer driver. PrintReceipt logs only the request id, not its
 * content.
 */
package com.melvavik.ono.common.modules.print

import com.melvavik.ono.common.models.OnoPrintRequest
import com.melvavik.ono.common.store.Command

sealed class OnoPrinterCommands : Command.Group() {
    data class PrintReceipt(val printRequest: OnoPrintRequest) : Command.ContentOmittedOnLogCommand("requestId=${printRequest.id}")
    object CheckPrinterStatus : Command.FullContentOnLog()
}
