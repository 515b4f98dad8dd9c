/*
 * Bridges JavaScript to the OnoSDK singleton for setup, transactions and terminal configuration.
 * Most methods forward their arguments unchanged and return nothing, so outcomes must reach
 * JavaScript some other way. startTransaction is the only method with a promise. It needs a
 * current activity and granted permissions before the SDK call is made. setTerminalConfig checks
 * and converts loosely typed JS arguments into a TerminalConfig and silently ignores incomplete
 * input.
 */
package com.melvavik.reactmodules

import android.app.Activity
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.melvavik.ono.common.OnoSDK
import com.melvavik.ono.common.models.SensitiveString
import com.melvavik.ono.common.models.TransactionInitiator
import com.melvavik.ono.common.modules.terminal.enums.Manufacturer
import com.melvavik.ono.common.modules.terminal.models.TerminalConfig
import com.melvavik.ono.common.modules.terminal.models.TippingCfg
import com.melvavik.sdk.permissions.SDKPermissionHandler

class OnoSDKBridge(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    val TAG = "Register> OnoSDKBridge>"
    /**
     * One permission handler per bridge instance, reused by every startTransaction call.
     */
    val sdkPermissionsHandler: SDKPermissionHandler = SDKPermissionHandler()

    override fun getName(): String {
        return "OnoSDKBridge"
    }

    @ReactMethod
    fun retrieveCurrentState() {
        // Asks the SDK to re-send its current state to its listeners; nothing is returned here.
        OnoSDK.updateAllListenersWithCurrentState()
    }

    //region SETUP
    @ReactMethod
    fun setOnoBaseURL(baseURL: String) {
        OnoSDK.setOnoBaseUrl(baseURL)
    }

    @ReactMethod
    fun setOnoMerchantDetails(merchantId: String) {
        OnoSDK.setOnoMerchantDetails(merchantId)
    }

    @ReactMethod
    fun clearOnoMerchantDetails() {
        OnoSDK.clearOnoMerchantDetails()
    }

    @ReactMethod
    fun setCoreBaseURL(coreBaseURL: String) {
        OnoSDK.setCoreBaseURL(coreBaseURL)
    }

    @ReactMethod
    fun setCoreAuthenticationToken(authenticationToken: String) {
        // The token is wrapped in SensitiveString before it reaches the SDK.
        OnoSDK.setCoreAuthenticationToken(SensitiveString(authenticationToken))
    }

    @ReactMethod
    fun clearCoreAuthenticationToken() {
        OnoSDK.clearCoreAuthenticationToken()
    }
    //endregion

    //region TRANSACTION

    @ReactMethod
    fun startTransaction(amountInCents: Double, coreTransactionUUID: String, currency: String, promise: Promise) {
        // Permission prompts need an activity, so the promise is rejected when none is attached.
        val activity: Activity? = getCurrentActivity()
        if (activity == null) {
            promise.reject("-101", "No activity attached")
            return
        }
        // The promise resolves right after OnoSDK.startTransaction returns. So true means the
        // request was handed to the SDK, not that the payment finished. A denial rejects it with
        // code -101, the same code as a missing activity.
        sdkPermissionsHandler.requestPermissions(
                4369, // permission request code
                activity,
                {  // onAllPermissionsGranted()
                    // The JS number is truncated to whole cents, e.g. 1999.9 becomes 1999. The
                    // initiator is fixed and tipping is never offered.
                    OnoSDK.startTransaction(amountInCents.toLong(), coreTransactionUUID, currency, TransactionInitiator("YocoPOS", null), TippingCfg.DO_NOT_ASK_FOR_TIP)
                    promise.resolve(true)
                },
                {
                    // onPermissionsDenied()
                    promise.reject("-101", "Permissions failed")
                }
        )

    }

    @ReactMethod
    fun cancelTransaction(cancelDescription: String) {
        OnoSDK.cancelTransaction(cancelDescription)
    }

    @ReactMethod
    fun failTransaction(failureDescription: String) {
        OnoSDK.failTransaction(failureDescription)
    }

    @ReactMethod
    fun emvApplicationSelected(applicationIdentifier: Int) {
        OnoSDK.emvApplicationSelected(applicationIdentifier)
    }

    @ReactMethod
    fun transactionSignature(signature: String, mediaType: String, encoding: String) {
        OnoSDK.transactionSignature(signature, mediaType, encoding)
    }

    //endregion

    //region CONFIG
    @ReactMethod
    fun setTerminalConfig(
            manufacturer: String?,
            transactionTimeoutInSeconds: Int?,
            enableSound: Boolean?,
            checkChipOnNFC: Boolean?,
            statusCheckDelay: Double?,
            stayConnectedLength: Double?,
            shutdownTimeInSeconds: Int?,
            connectionAttempts: Int?,
            fallbackOn05: Boolean?,
            keyIndex: Int?,
            nfcLimitInCents: Double?,
            customConfiguration: ReadableMap?) {

        // Every parameter except nfcLimitInCents and customConfiguration is required. If any of
        // them is null, the call is ignored and no error reaches JavaScript.
        if (
                manufacturer != null &&
                transactionTimeoutInSeconds != null &&
                enableSound != null &&
                checkChipOnNFC != null &&
                statusCheckDelay != null &&
                stayConnectedLength != null &&
                shutdownTimeInSeconds != null &&
                connectionAttempts != null &&
                fallbackOn05 != null &&
                keyIndex != null
        ) {
            // When valueOrNull yields null, the whole call is also a no-op.
            val manuf = Manufacturer.valueOrNull(manufacturer)
            if (manuf != null) {
                // JS numbers arrive as Double and are truncated toward zero, e.g. a delay of 2.9
                // becomes 2.
                val statusCheckDelayLong = statusCheckDelay.toLong()
                val stayConnectedLengthLong = stayConnectedLength.toLong()
                val nfcLimitInCentsLong = nfcLimitInCents?.toLong()
                // Optional values stay null when absent, and customConfiguration is flattened with
                // toHashMap().
                val customConfigurationHashMap = customConfiguration?.toHashMap()

                val terminalRS = TerminalConfig(
                        transactionTimeoutInSeconds,
                        enableSound,
                        checkChipOnNFC,
                        statusCheckDelayLong,
                        stayConnectedLengthLong,
                        shutdownTimeInSeconds,
                        connectionAttempts,
                        fallbackOn05,
                        keyIndex,
                        nfcLimitInCentsLong,
                        customConfigurationHashMap)
                OnoSDK.setTerminalConfig(manuf, terminalRS)
            }
        }
    }
    //endregion
}
