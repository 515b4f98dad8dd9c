/*
 * Relays OnoSDK transaction callbacks to React Native as device events. After initialize registers
 * the module as OnoSDK's transaction listener, each transaction is flattened by getTransactionMap
 * and emitted. The EMV-selection and signature callbacks reuse the transactionUpdated event, so
 * JavaScript tells them apart by the state and availableApplications fields, not by event name. A
 * failed start sends only the user-facing description string.
 */
package com.melvavik.reactmodules

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.melvavik.ono.common.OnoSDK
import com.melvavik.ono.common.modules.transaction.TransactionListener
import com.melvavik.ono.common.modules.transaction.models.ErrorDetails
import com.melvavik.ono.common.modules.transaction.models.Transaction

class TransactionBridge(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext), TransactionListener {

    override fun getName() = "TransactionBridge"

    override fun initialize() {
        super.initialize()
        OnoSDK.setTransactionListener(this)
    }

    override fun transactionUpdated(transaction: Transaction?) {
        reactApplicationContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("transactionUpdated", getTransactionMap(transaction))
    }

    override fun transactionCompleted(transaction: Transaction) {
        reactApplicationContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("transactionCompleted", getTransactionMap(transaction))
    }

    /**
     * JavaScript reads the choices from availableApplications, which getTransactionMap fills from
     * transaction.emvApplications.
     */
    override fun transactionRequiresEMVSelection(transaction: Transaction?, emvApplicationsList: List<String>?) {
        reactApplicationContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("transactionUpdated", getTransactionMap(transaction))
    }

    override fun transactionRequiresSignature(transaction: Transaction) {
        reactApplicationContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("transactionUpdated", getTransactionMap(transaction))
    }

    override fun startTransactionFailed(errorDetails: ErrorDetails) {
        reactApplicationContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("startTransactionFailed", errorDetails.userDescription)
    }

    override fun transactionWillReverseOrRefundedPrompt(message: String) {

    }

    override fun transactionWaitingForRetryOrReject(transaction: Transaction, message: String) {

    }

    fun removeCard() {

    }

    fun cardRemoved() {

    }

    /**
     * Each name becomes an object whose applicationIdentifier is its zero-based position, so two
     * names get identifiers 0 and 1. A null list gives an empty array. The identifier only means
     * something against the same list order.
     */
    private fun getEMVApplicationList(emvApplicationsList: List<String>?): WritableArray {
        val applicationList = Arguments.createArray()
        emvApplicationsList?.forEachIndexed { i, appName ->
            val appInfo = Arguments.createMap()
            appInfo.putString("applicationName", appName)
            appInfo.putInt("applicationIdentifier", i)
            applicationList.pushMap(appInfo)
        }
        return applicationList
    }

    /**
     * A null transaction yields an empty map, which transactionUpdated emits as is.
     */
    private fun getTransactionMap(transaction: Transaction?): WritableMap {

        val map = Arguments.createMap()

        transaction?.let {
            // The bridge map has no long setter, so the cent amount is sent as a Double, exact up
            // to 2^53 cents.
            map.putDouble("amountInCents", it.amountInCents.toDouble())
            map.putString("currency", it.currency.symbol)
            map.putString("clientTransactionId", it.clientTransactionId)
            map.putString("type", "${it.type}")
            map.putString("state", it.state.toString())
            map.putString("internalDescription", it.internalDescription)
            map.putString("heading", it.heading())
            map.putString("description", it.userDescription())
            // With no card presentation mode, the key is left out, so JavaScript sees a missing
            // key rather than null.
            it.cardPresentationMode?.let { mode -> map.putString("cardPromptMode", mode.toString()) }
            map.putBoolean("isAbortable", it.isAbortable)
            map.putBoolean("isCompleted", it.isCompleted)
            map.putBoolean("isBusy", it.isBusy)
            map.putArray("availableApplications", getEMVApplicationList(it.emvApplications))
        }
        return map
    }

}
