/*
 * Converts Star port search results into the app's Printer models, and maps a Star status snapshot
 * onto a PrinterStatus. For each port, parsePrinters derives a model name, port name and display
 * name, then looks up the model's capabilities by index. It keeps the printer only if all three
 * names are non-empty and isValidPrinter accepts it. An unrecognised model still yields a Printer
 * with null emulation, paper size and port settings.
 */
package com.melvavik.printing.star.handler.core

import com.starmicronics.stario.PortInfo
import com.starmicronics.stario.StarPrinterStatus
import com.starmicronics.starioextension.StarIoExt
import com.melvavik.printing.models.Printer
import com.melvavik.printing.models.PrinterStatus
import com.melvavik.printing.models.enums.ConnectionType
import com.melvavik.printing.models.enums.PaperSize
import com.melvavik.printing.models.enums.PrinterStatusType
import com.melvavik.printing.models.enums.PrinterType
import com.melvavik.printing.models.isValidPrinter
import com.melvavik.printing.star.models.ModelCapability

object CoreStarPrinterParser {
    @Throws(Exception::class)
    fun parsePrinters(printers: List<PortInfo>?): List<Printer> {
        val printerList = mutableListOf<Printer>()
        // Null or empty input returns an empty list instead of throwing.
        if (printers.isNullOrEmpty()) {
            return printerList
        }

        for (printer in printers) {
            var modelName: String? = null
            var portName: String? = null
            var macAddress: String? = null

            // For Bluetooth ports, the text after the prefix becomes the model name and the port
            // name is rebuilt as prefix plus MAC address. For example, a port named prefix + "XYZ"
            // gives model "XYZ".
            if (printer.portName.startsWith(ConnectionType.TYPE_BLUETOOTH.value)) {
                modelName = printer.portName.substring(ConnectionType.TYPE_BLUETOOTH.value.length)
                portName = ConnectionType.TYPE_BLUETOOTH.value + printer.macAddress
                macAddress = printer.macAddress
            } else {
                modelName = printer.modelName
                portName = printer.portName
                macAddress = printer.macAddress
            }

            if (printer.portName.startsWith(ConnectionType.TYPE_ETHERNET.value) ||
                printer.portName.startsWith(ConnectionType.TYPE_BLUETOOTH.value)) {
                // The wrapped MAC becomes the printer's name. Because it always contains the
                // parentheses, it is never empty, so the check below cannot drop Ethernet or
                // Bluetooth ports for lacking a MAC.
                macAddress = "(${printer.macAddress})"
            }

            // Fall back to the port name when the model name is not recognised
            var modelIndex = ModelCapability.getModel(modelName ?: "")
            if (modelIndex == -1) {
                modelIndex = ModelCapability.getModel(portName ?: "")
            }

            var emulation: StarIoExt.Emulation? = null
            var paperSize: PaperSize? = null
            var portSettings: String? = null

            // An index of -1 marks an unknown model, whose capabilities stay null.
            if (modelIndex != -1) {
                emulation = ModelCapability.getEmulation(modelIndex)
                paperSize = ModelCapability.getPaperSize(modelIndex)
                portSettings = ModelCapability.getPortSettings(modelIndex)
            }

            // Skips this port entirely when any of the three names is missing.
            if (modelName.isNullOrEmpty() || portName.isNullOrEmpty() || macAddress.isNullOrEmpty()) {
                continue
            }

            val newPrinter = Printer(
                name = macAddress,
                emulation = emulation,
                type = PrinterType.STAR,
                modelName = modelName,
                portSettings = portSettings,
                paperSize = paperSize,
                portName = portName
            )

            if (newPrinter.isValidPrinter()) {
                printerList.add(newPrinter)
            }
        }

        return printerList
    }

    /**
     * Cover open outranks empty paper, which outranks offline. For example, a printer reporting
     * both cover open and offline comes back as ERROR with status "COVER OPEN". With no flag set
     * it stays CONNECTED.
     */
    fun parsePrinterStatus(printerStatus: StarPrinterStatus): PrinterStatus {
        var type = PrinterStatusType.CONNECTED
        var status = "CONNECTED"
        var message = "CONNECTED"

        if (printerStatus.coverOpen) {
            type = PrinterStatusType.ERROR
            status = "COVER OPEN"
            message = "The printer cover is open. Please make sure it is closed before printing."
        } else if (printerStatus.receiptPaperEmpty) {
            type = PrinterStatusType.ERROR
            status = "REFILL PAPER"
            message = "Your printer has run out of paper. Please insert more paper, then try again."
        } else if (printerStatus.offline) {
            type = PrinterStatusType.DISCONNECTED
            status = "DISCONNECTED"
            message = "The printer is offline or disconnected."
        }

        return PrinterStatus(type, status, message)
    }
}
