/*
 * Pairs the original print parameters with a completion flag and an optional, mutable error
 * message.
 */
package com.melvavik.payment_ui_sdk.data.result

import com.melvavik.payment_ui_sdk.data.params.PrintParameters
import java.io.Serializable

data class PrintResult(
    val printParameters: PrintParameters,
    val completed: Boolean,
    var errorMessage: String?
): Serializable
