/*
 * Builds analytics event requests for the payment UI, tagging each one with session, device and
 * app details. getTrackingRequest prefixes the event name, then fills a "properties" map from the
 * flow, the optional screen name, the caller's extra pairs, a device channel and the client
 * transaction id. It also fills a fixed "context" block with app, OS and device data. setContext
 * must run before the first getTrackingRequest call, because reading the lateinit context earlier
 * throws UninitializedPropertyAccessException. The public append helpers and enums supply the keys
 * and string values that callers pass in through additionalProps.
 */
package com.melvavik.payment_ui_sdk.common.tracking

import android.content.Context
import android.os.Build
import androidx.core.os.ConfigurationCompat
import com.melvavik.payment_ui_sdk.YocoSDK
import com.melvavik.payment_ui_sdk.screens.terminal.data.TerminalType
import com.melvavik.shared.data.api.tracking.TrackingEventRequest
import java.lang.ref.WeakReference

object TrackingHelper {

    /**
     * Held weakly so this singleton does not keep the context alive. Once it is collected, get()
     * returns null and requests simply leave out the channel property.
     */
    private lateinit var appContext: WeakReference<Context>

    fun setContext(context: Context) {
        this.appContext = WeakReference(context)
    }

    fun getTrackingRequest(
        eventName: EventType,
        flowType: FlowType,
        screenName: String?,
        additionalProps: Map<String, Any>? = null
    ): TrackingEventRequest {
        // The request's meta map is changed in place and the same request is returned, so the
        // properties and context written below travel with it.
        val request = getGenericTrackingRequest(eventName.type)
        val meta = request.meta

        // Put order sets which value wins on a shared key. Extra props can overwrite "flow" and
        // "screen_name", and the channel and client_transaction_uuid entries are written after
        // them and overwrite extra props with the same keys.
        val props = mutableMapOf(
            appendFlow(flowType.type),
        )
        screenName?.let {
            // Only the key of the helper's pair is used; the value is the screen name string
            // itself.
            props.put(appendScreenName(it).first, it)
        }
        additionalProps?.let { props.putAll(it) }
        // The channel is only added while a context is set and still reachable.
        appContext.get()?.let { context ->
            context.maybeAppendChannel()?.let { props.putAll(it) }
        }
        // The client transaction id is added only when the SDK currently holds one; otherwise the
        // key is absent rather than null.
        appendClientTransactionId()?.let {
            props.put(it.first, it.second)
        }

        // "properties" holds per-event data, while "context" is rebuilt identically on every call.
        meta.put("properties", props)
        meta.put("context", appendContext())
        return request
    }

    private fun getGenericTrackingRequest(eventName: String): TrackingEventRequest {
        // For EventType.SCREEN_VIEW the event name becomes "mobile_sdk_screen_view".
        return TrackingEventRequest("mobile_sdk_$eventName", "MobilePaymentsSDK")
    }

    private fun appendFlow(flowName: String): Pair<String, Any> {
        return "flow" to flowName
    }

    private fun appendClientTransactionId(): Pair<String, Any>? {
        return YocoSDK.clientTransactionId?.let {
            "client_transaction_uuid" to it
        }
    }

    private fun appendScreenName(screenName: String): Pair<String, Any> {
        return "screen_name" to screenName
    }

    // Only known card machine device types report a channel, tagged with the device's country
    private fun Context.maybeAppendChannel(): Map<String, Any>? {
        // Missing resources yield an empty map, so the caller's putAll adds nothing.
        return when {
            resources == null -> emptyMap()
            else -> {
                val resource = this.resources
                // Only the first locale in the configuration is read.
                val locale = ConfigurationCompat.getLocales(resource.configuration)[0]
                val countryCode = locale.country

                // Any other device type, including a null one, falls through to the empty map. For
                // example, device type "P5" with locale country "ZA" gives channel "flagship: ZA".
                when (YocoSDK.deviceType) {
                    "P3",
                    "P5",
                    "N86",
                    "P12",
                    "L200",
                    "Smart",
                    "Flagship" -> mapOf("channel" to "flagship: $countryCode")

                    else -> emptyMap()
                }
            }
        }
    }

    /**
     * App metadata is hard-coded here, so the build number and version must be edited by hand to
     * match a release.
     */
    private fun appendApp(): Map<String, Any> = mapOf(
        "build" to 8,
        "name" to "PaymentsUISDK",
        "namespace" to "com.melvavik.payment_ui_sdk",
        "version" to "1.13.16",
    )

    /**
     * The OS version is the user-visible Build.VERSION.RELEASE string, not the API level.
     */
    private fun appendOs(): Map<String, String> = mapOf(
        "name" to "Android",
        "version" to Build.VERSION.RELEASE,
    )

    /**
     * Build.DEVICE is sent under "type" and Build.MODEL under "model".
     */
    private fun appendDevice(): Map<String, String> = mapOf(
        "type" to Build.DEVICE,
        "model" to Build.MODEL,
    )

    /**
     * Sends the terminal type's string, not the enum name, under "card_machine_type".
     */
    fun appendCardMachineType(terminalType: TerminalType): Pair<String, Any> {
        return "card_machine_type" to terminalType.type
    }

    /**
     * Like the other append helpers, this returns a pair that callers place into additionalProps
     * for getTrackingRequest.
     */
    fun appendSerialNumber(serialNumber: String): Pair<String, Any> {
        return "serial_number" to serialNumber
    }

    internal fun appendEmail(emailAddress: String): Pair<String, Any> {
        return "email" to emailAddress
    }

    internal fun appendMobileNumber(mobileNumber: String): Pair<String, Any> {
        return "mobile_number" to mobileNumber
    }

    internal fun appendErrorMessage(message: String): Pair<String, Any> {
        return "error_message" to message
    }

    internal fun appendButtonName(buttonName: String): Pair<String, Any> {
        return "buttonName" to buttonName
    }

    /**
     * The key is "final_transaction_state"; the value is whatever description the caller passes.
     */
    fun appendTransactionState(stateDescription: String): Pair<String, Any> {
        return "final_transaction_state" to stateDescription
    }

    /**
     * The value is the error type's declared type string.
     */
    internal fun appendErrorType(type: TrackingHelper.EventErrorType): Pair<String, Any> {
        return "error_type" to type.type
    }

    /**
     * Nests the app, OS and device maps under their own keys, so each block reaches the request as
     * a separate sub-map.
     */
    private fun appendContext(): Map<String, Any> {
        return mapOf(
            "app" to appendApp(),
            "os" to appendOs(),
            "device" to appendDevice()
        )
    }

    /**
     * The type string is sent as the "flow" property value.
     */
    enum class FlowType(val type: String) {
        CHARGE("charge"),
        REFUND("refund"),
        PAIRING("pairing"),
        LAST_TRANSACTION("last_transaction"),
        TRANSACTION_LOOKUP("transaction_lookup"),
        PRINTING("printing"),
    }

    /**
     * getTrackingRequest prefixes each type string with "mobile_sdk_" to form the event name.
     */
    enum class EventType(val type: String) {
        SDK_DISMISS("dismiss"),
        BUTTON_PRESSED("button_pressed"),
        PAYMENT_APPROVED_BUTTON_PRESSED("button_approved_done_button_clicked"),
        SMS_RECEIPT_SEND("sms_receipt_send_button_clicked"),
        EMAIL_RECEIPT_SEND("email_receipt_send_button_clicked"),
        PRINT_RECEIPT("print_receipt_send_button_clicked"),
        VIEW_RECEIPT("view_receipt_button_clicked"),
        PRINT_ERROR_SHOWN("print_receipt_error_dispayed"),
        SCREEN_VIEW("screen_view"),
        LOGIN_FAILED("login_failed"),
        LOGIN_SUCCESS("login_success"),
        CARD_MACHINE_TYPE_SELECTED("card_machine_type_selected"),
        TERMINAL_CONNECTED("terminal_connected"),
        TERMINAL_UPDATED("terminal_updated"),
        PAIRING_FAILED("pairing_failed"),
        CONNECTING_FAILED("connecting_failed"),
        TRANSACTION_START("transaction_start"),
        TRANSACTION_PRESENT_CARD("transaction_present_card"),
        APPLICATION_SELECTION_SHOWN("application_selection_shown"),
        APPLICATION_SELECTED("application_selected"),
        TRANSACTION_APPROVED("transaction_approved"),
        TRANSACTION_FAILED("transaction_failed"),
        QR_CODE_DISPLAYED("qr_code_displayed"),
        LAST_TRANSACTION_LOOKUP("last_transaction_look_up"),
        INTEGRATOR_TRANSACTION_LOOKUP("integrator_transaction_lookup"),
        LAST_TRANSACTION_RESULT_SHOWN("last_transaction_result_shown"),
        REFUND_REQUESTED("refund_requested"),
        REFUND_FAILED("refund_failed"),
        REFUND_SUCCEEDED("refund_succeeded"),
        PRINT_START("print_start"),
        PRINT_FAILED("print_failed"),
        PRINT_SUCCEEDED("print_succeeded"),
    }

    /**
     * getTrackingRequest takes the screen name as a plain String rather than this enum, so these
     * type strings must be passed in explicitly.
     */
    enum class ScreenName(val type: String) {
        LOCATION_PERMISSION("location_permission"),
        ENABLE_BLUETOOTH("enable_bluetooth"),
        ENABLE_LOCATION("enable_location"),
        BLUETOOTH_SETTINGS("bluetooth_settings"),
        LOGIN("login"),
        PAIRING("pairing"),
        TERMINAL_SELECT("terminal_select"),
        TERMINAL_ON("terminal_on"),
        TERMINAL_PAIRING("terminal_pairing"),
        TERMINAL_SEARCHING("terminal_searching"),
        TERMINAL_SEARCH_RESULTS("terminal_search_results"),
        TERMINAL_CONNECTING("terminal_connecting"),
        TERMINAL_CONNECTED("terminal_connected"),
        TERMINAL_UPDATE("terminal_update"),
        TERMINAL_TROUBLESHOOTING("terminal_troubleshooting"),
        TERMINAL_ERROR_BLUETOOTH("terminal_error_bluetooth_failed"),
        TERMINAL_ERROR_UPDATE("terminal_error_update_failed"),
        TERMINAL_ERROR("terminal_error"),
        TRANSACTION("transaction"),
        TRANSACTION_ADD_TIP("transaction_add_tip"),
        TRANSACTION_TAP_INSERT_SWIPE("transaction_tap_insert_swipe"),
        TRANSACTION_INSERT_SWIPE("transaction_insert_swipe"),
        TRANSACTION_INSERT("transaction_insert"),
        TRANSACTION_SWIPE("transaction_swipe"),
        TRANSACTION_ENTER_PIN("transaction_enter_pin"),
        TRANSACTION_APPLICATION_SELECTION("transaction_application_selection"),
        TRANSACTION_PROCESSING("transaction_processing"),
        TRANSACTION_SIGNATURE("transaction_signature"),
        TRANSACTION_COMPLETE("transaction_complete"),
        TRANSACTION_RECEIPT_SUCCESS("transaction_success_receipt"),
        TRANSACTION_RECEIPT_FAILED("transaction_failed_receipt"),
        TRANSACTION_VIEW_RECEIPT("transaction_view_receipt"),
        TRANSACTION_WARNING("transaction_warning"),
        TRANSACTION_ERROR_WHITELIST("transaction_error_white_list"),
        TRANSACTION_ERROR_TIME_OUT("transaction_error_time_out"),
        TRANSACTION_ERROR_DECLINED("transaction_error_declined"),
        TRANSACTION_ERROR_FAILED("transaction_error_failed"),
        TRANSACTION_ERROR_NETWORK("transaction_error_network"),
        TRANSACTION_ERROR_CANCELLED("transaction_error_cancelled"),
        TRANSACTION_ERROR_BLUETOOTH("transaction_error_bluetooth_failed"),
        TRANSACTION_ERROR_UPDATE("transaction_error_update_failed"),
        TRANSACTION_QR("transaction_qr"),
        TRANSACTION_RETRY_AUTH("transaction_retry_auth"),
        REFUND("refund"),
        REFUND_COMPLETE("refund_complete"),
        REFUND_RECEIPT_SUCCESS("refund_receipt_success"),
        REFUND_ERROR_FAILED("refund_error_failed"),
        REFUND_ERROR_CONNECTION("refund_error_network"),
        REFUND_RECEIPT_FAILED("refund_receipt_failed"),
        LAST_TRANSACTION("last_transaction"),
        LAST_TRANSACTION_COMPLETE("last_transaction_complete"),
        LAST_TRANSACTION_RECEIPT_SUCCESS("last_transaction_success_receipt"),
        LAST_TRANSACTION_RECEIPT_FAILED("last_transaction_failed_receipt"),
        PRINT("print"),
        PRINT_ERROR("print_error"),
        GENERAL_ERROR("error"),
        VIEW_RECEIPT("view_receipt")
    }

    /**
     * The type strings reach the properties only through appendErrorType.
     */
    enum class EventErrorType(val type: String) {
        VALIDATION("validation"),
        NETWORK("network"),
        SERVER("sever"),
        BLUETOOTH("bluetooth"),
        TERMINAL("terminal"),
        TRANSACTION("transaction");
    }
}
