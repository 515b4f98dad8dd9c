@file:JvmName("PrinterKt")

package com.melvavik.printing.models

/**
 * True only when emulation, paper size and port settings are all set.
 */
fun com.melvavik.printing.models.Printer.isValidPrinter(): Boolean {
    return emulation != null && paperSize != null && portSettings != null
}
