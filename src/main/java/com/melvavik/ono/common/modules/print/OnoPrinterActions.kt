/*
 * Store actions for printing: a print request, its start and its finish with a result, plus a
 * status check and the status it reports, all under one sealed Action.Group.
 */
package com.melvavik.ono.common.modules.print

import com.melvavik.ono.common.models.OnoPrintRequest
import com.melvavik.ono.common.modules.print.enums.OnoPrinterStatus
import com.melvavik.ono.common.modules.print.models.OnoPrintResult
import com.melvavik.ono.common.store.Action

sealed class OnoPrinterActions : Action.Group() {

    /**
     * Logging shows only the request id, not the request content.
     */
    data class Print(val printRequest: OnoPrintRequest) :
        Action.ContentOmittedOnLogAction("requestId=${printRequest.id}")

    object PrintStarted : Action.FullContentOnLog()

    data class PrintFinished(val result: OnoPrintResult) : Action.FullContentOnLog()

    object CheckPrinterStatus : Action.FullContentOnLog()

    data class PrinterStatus(val status: OnoPrinterStatus) : Action.FullContentOnLog()
}
