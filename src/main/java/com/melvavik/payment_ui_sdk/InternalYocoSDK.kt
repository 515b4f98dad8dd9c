/*
 * Internal SDK entry point. charge, result lookup, initialisation, printer checks and pairing are
 * forwarded to YocoSDK, while configure and terminal saving are done here using the delegate's
 * Koin use cases. configure stores the environment on the delegate and initialises the Ono layer
 * with it. It then persists the token, merchant ID and environment name, turns logging on or off,
 * starts location updates and optionally forces a locale.
 */
package com.melvavik.payment_ui_sdk

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import com.melvavik.ono.common.modules.terminal.enums.Manufacturer
import com.melvavik.ono.common.modules.terminal.enums.TerminalModel
import com.melvavik.payment_ui_sdk.data.enums.PaymentType
import com.melvavik.payment_ui_sdk.data.enums.SDKEnvironment
import com.melvavik.payment_ui_sdk.data.enums.SupportedCurrency
import com.melvavik.payment_ui_sdk.data.params.PaymentParameters
import com.melvavik.payment_ui_sdk.data.params.PrinterConfig
import com.melvavik.payment_ui_sdk.data.params.TippingConfig
import com.melvavik.payment_ui_sdk.data.result.PaymentResult
import com.melvavik.payment_ui_sdk.presentation.binding.terminal.TerminalConverter
import com.melvavik.payment_ui_sdk.screens.terminal.data.TerminalType
import com.melvavik.shared.data.enums.Environment
import com.melvavik.shared.data.params.InitialiseParams
import com.melvavik.shared.data.terminal.ConnectedTerminalInfo
import java.util.Locale
import timber.log.Timber

object InternalYocoSDK: InternalYocoSDKContract {
    private val delegate = YocoSDK

    override fun charge(
        context: Context,
        amountInCents: Long,
        paymentType: PaymentType,
        currency: SupportedCurrency,
        tippingConfig: TippingConfig,
        printerConfig: PrinterConfig,
        params: PaymentParameters?,
        result: ActivityResultLauncher<Intent>?,
        clientTransactionId: String,
    ): String {
        return delegate.doCharge(context, amountInCents, paymentType, currency, tippingConfig, printerConfig, params, result, clientTransactionId)
    }

    override fun configure(context: Context, token: String, onoMerchantID: String, environment: SDKEnvironment?, enableLogging: Boolean, locale: String?) {
        Timber.tag("I-YocoSDK> 1.13.16>").i("configuring internal Yoco Payment SDK params")
        // Set Environment
        delegate.sdkEnvironment = environment ?: SDKEnvironment.PRODUCTION
        val useCase = delegate.koinService.configureOnoSDKUseCase
        // The mapping goes by constant name, so each SDKEnvironment name must also exist in
        // Environment, otherwise valueOf throws IllegalArgumentException.
        val onoEnvironment = Environment.valueOf(delegate.sdkEnvironment.name)
        val params = InitialiseParams(context, false, locale, onoEnvironment)
        useCase.executeNow(params)
        // Save the auth token and merchant ID
        delegate.koinService.saveAppTokenUseCase.executeNow(token)
        delegate.koinService.saveOnoMerchantIdUseCase.executeNow(onoMerchantID)

        // Save the env
        delegate.koinService.saveEnvironmentUseCase.executeNow(delegate.sdkEnvironment.name)
        delegate.initTimber(enableLogging)
        delegate.startLocationUpdates(context)
        // The locale is forced only when one was passed. Otherwise the context keeps its current
        // configuration.
        locale?.let { forceLocale(context, locale) }
    }

    fun forceLocale(context: Context, locale: String) {
        val resources = context.resources
        val displayMetrics = resources.displayMetrics
        val configuration = resources.configuration
        // The tag is lowercased using the device's default locale, so "EN" becomes "en". Only the
        // resources of the given context are updated.
        configuration.setLocale(Locale(locale.lowercase(Locale.getDefault())))
        resources.updateConfiguration(configuration, displayMetrics)
    }

    fun passSavedTerminalInfo(address: String, manufacturer: String, model: String) {
        Timber.tag("I-YocoSDK> 1.13.16>").i("saving terminal info: Manufacturer: $manufacturer Model: $model ")
        // Both strings must match enum constant names exactly, or valueOf throws
        // IllegalArgumentException before anything is saved.
        val terminalModel = TerminalModel.valueOf(model)
        val terminalManufacturer = Manufacturer.valueOf(manufacturer)
        val terminal: TerminalType = TerminalConverter.fromData(
            terminalModel,
            terminalManufacturer
        )
        // The terminal is stored under the converted TerminalType's name, not the raw model
        // string.
        val terminalInfo = ConnectedTerminalInfo(
            address,
            terminalManufacturer,
            terminal.name,
            true
        )
        delegate.koinService.saveLastConnectedTerminalUseCase.executeNow(terminalInfo)
    }

    fun getPaymentResult(transactionId: String, completionHandler: (Int?, PaymentResult?, String?) -> Unit) {
        delegate.getPaymentResult(transactionId, completionHandler)
    }

    fun initialise(context: Context, locale: String?) {
        delegate.initialise(context, locale)
    }

    fun isPrinterAvailable(callback: (Boolean?, String?) -> Unit) {
        delegate.isPrinterAvailable(callback)
    }

    fun pairTerminal(context: Context,
                     result: ActivityResultLauncher<Intent>?,
                     userInfo: Map<String, Any>?) {
        delegate.pairTerminal(context, result, userInfo)
    }

}
