/*
 * Groups a Context, an optional locale, a transaction-logging flag and the target Environment into
 * one value.
 */
package com.melvavik.shared.data.params

import android.content.Context
import com.melvavik.shared.data.enums.Environment
import java.io.Serializable

data class InitialiseParams(
    val context: Context,
    val onoDoTransactionLogging: Boolean,
    val locale: String?,
    val environment: Environment
): Serializable
