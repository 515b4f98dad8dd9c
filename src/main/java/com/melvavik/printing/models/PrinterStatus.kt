/*
 * Serializable value that holds a status type with a short and a long description, all private.
 */
package com.melvavik.printing.models

import com.melvavik.printing.models.enums.PrinterStatusType

import java.io.Serializable

data class PrinterStatus(
    private val status: PrinterStatusType,
    private val shortDescription: String,
    private val longDescription: String
): Serializable
