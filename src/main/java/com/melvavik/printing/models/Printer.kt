/*
 * Serializable description of a printer, with a check that its emulation, paper size and port
 * settings are all set.
 */
package com.melvavik.printing.models

import com.starmicronics.starioextension.StarIoExt
import com.melvavik.printing.models.enums.PaperSize
import com.melvavik.printing.models.enums.PrinterType

import java.io.Serializable

data class Printer(
    private val name: String,
    val emulation: StarIoExt.Emulation?,
    val type: PrinterType,
    val modelName: String,
    val portSettings: String?,
    val paperSize: PaperSize?,
    val portName: String
): Serializable

/**
 * Returns false if any of these three nullable settings is null.
 */
fun Printer.isValidPrinter(): Boolean {
    return emulation != null && paperSize != null && portSettings != null
}
