/*
 * Describes a payment in which amountInCents is in minor units, so 12.50 is passed as 1250.
 * Metadata and the Activity may be null.
 */
package com.melvavik.shared.data.params

import android.app.Activity
import com.melvavik.ono.common.modules.terminal.models.TippingCfg
import com.melvavik.ono.common.modules.transaction.enums.OnoCurrency
import java.io.Serializable

data class PaymentParams(
    val clientTransactionId: String,
    val amountInCents: Long,
    val currency: OnoCurrency,
    val tippingCfg: TippingCfg,
    val metadata: Map<String, String>?,
    val activity: Activity?
) : Serializable
