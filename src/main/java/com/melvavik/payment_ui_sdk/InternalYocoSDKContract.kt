/*
 * Declares the configure and charge operations that InternalYocoSDK implements. Its defaults let
 * callers omit environment, logging, locale, tipping and the result launcher.
 */
package com.melvavik.payment_ui_sdk

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import com.melvavik.payment_ui_sdk.data.enums.PaymentType
import com.melvavik.payment_ui_sdk.data.enums.SDKEnvironment
import com.melvavik.payment_ui_sdk.data.enums.SupportedCurrency
import com.melvavik.payment_ui_sdk.data.params.PaymentParameters
import com.melvavik.payment_ui_sdk.data.params.PrinterConfig
import com.melvavik.payment_ui_sdk.data.params.TippingConfig

interface InternalYocoSDKContract {

    fun configure(
        context: Context,
        token: String,
        onoMerchantID: String,
        environment: SDKEnvironment? = null,
        enableLogging: Boolean = false,
        locale: String? = null
    )

    @Throws(IllegalArgumentException::class)
    fun charge(
        context: Context,
        amountInCents: Long,
        paymentType: PaymentType,
        currency: SupportedCurrency,
        tippingConfig: TippingConfig = TippingConfig.DO_NOT_ASK_FOR_TIP,
        printerConfig: PrinterConfig,
        params: PaymentParameters?,
        result: ActivityResultLauncher<Intent>? = null,
        clientTransactionId: String,
    ): String
}
