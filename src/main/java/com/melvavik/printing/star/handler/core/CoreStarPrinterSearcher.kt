/*
 * Finds Star printers on one interface by passing its ConnectionType value to
 * StarIOPort.searchPrinter, returning the raw port list.
 */
package com.melvavik.printing.star.handler.core

import android.content.Context
import com.starmicronics.stario.PortInfo
import com.starmicronics.stario.StarIOPort
import com.melvavik.printing.models.enums.ConnectionType

object CoreStarPrinterSearcher {
    @Throws(Exception::class)
    fun searchPrinters(context: Context, interfaceType: ConnectionType): List<PortInfo> {
        return StarIOPort.searchPrinter(interfaceType.value, context)
    }
}
