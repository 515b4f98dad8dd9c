/*
 * Gathers the SDK's log, status and error texts into one nested singleton, grouped as Internal,
 * Info, Terminal (with its RKI group) and Error. Fixed messages are vals, computed once when their
 * enclosing object is first accessed. Messages that need run-time details are functions that build
 * a fresh String or Translatable on every call. A Translatable pairs a lookup key with an English
 * default and, where a value varies, an args list. Entries made with Localise.string go through
 * that helper, and bare Strings carry no key at all. The one link between groups is
 * Internal.rejectionFailed, which reads Error.REJECTION_FAILED and so initializes Error when
 * called with false.
 */
package com.melvavik.ono.common.utils

import com.melvavik.ono.common.localisation.Localise
import com.melvavik.ono.common.models.Translatable
import com.melvavik.ono.common.modules.print.enums.OnoPrinterStatus
import com.melvavik.ono.common.modules.terminal.enums.TerminalModel
import com.melvavik.ono.common.modules.terminal.models.Terminal as TerminalData
import com.melvavik.ono.common.modules.transaction.enums.ATransactionState
import com.melvavik.ono.common.modules.transaction.enums.CardPromptMode
import com.melvavik.ono.common.modules.transaction.enums.IsoResponseCode
import com.melvavik.ono.common.modules.transaction.models.ErrorDetails

/**
 * Holds no state of its own; each nested object is initialized separately by Kotlin, on first
 * access to that object.
 */
object Messages {
    /**
     * Log and diagnostic texts, mostly plain Strings with no key; only the two tip messages go
     * through Localise.string.
     */
    object Internal {
        /**
         * Localise.string runs once here, when Internal is first touched, and the result is kept
         * in the val. It is not run again on each read.
         */
        val REQUESTING_TIP = Localise.string("onoSDK_requesting_tip", "Processing Tip amount request")
        val ABORTING_TIP_REQUEST = Localise.string(
            "onoSDK_cancelling_tip_request",
            "Canceling the Tip amount request"
        )
        /**
         * From here down, most entries are bare Strings, so no translation key is attached to
         * them.
         */
        val CONNECTION_REFUSED = "Card machine refused connection, ensure card machine is not in pairing mode"
        val CONNECT_FAILED = "Please ensure your card machine is on and nearby"
        val REPAIR_TERMINAL = "Unpair and pair the card machine again."
        val NO_CARD_DATA = "The provided card data in null"
        private val NO_TRACK_2_DATA = "The provided card data doesn't have the Track2 data"
        private val NO_PIN_DATA = "The PIN Data from the card machine was null"
        private val NO_PIN_KSN = "The PIN KSN from the card machine was null"
        /**
         * The prompt mode is interpolated through its toString, so the log shows whatever that
         * type prints for the rejected mode.
         */
        fun swipeNotAllowed(cardPromptMode: CardPromptMode) =
            "The card swiped while the $cardPromptMode prompt mode doesn't allow swiping"

        fun chipInsertNotAllowed(cardPromptMode: CardPromptMode) =
            "The card swiped while the $cardPromptMode prompt mode doesn't allow card insertion"

        /**
         * Both durations are measured from startInitTime. Example: start=1000, lock=1040 and
         * end=1250 give "this took 250ms with 40ms mutex startup delay". String + Long
         * concatenation turns each difference into text.
         */
        fun sdkInitializedSuccessfully(startInitTime: Long, startInLock: Long, endInitTime: Long) =
            "OnoSDK instantiated successfully, this took " + (endInitTime - startInitTime) + "ms with " + (startInLock - startInitTime) + "ms mutex startup delay"

        val SDK_ALREADY_INSTANTIATED = "OnoSDK already instantiated, please only instantiate it once"

        /**
         * The error text is wrapped in parentheses as given, e.g. "Key injection failed
         * (timeout)".
         */
        fun rkiFailedError(error: String) = "Key injection failed ($error)"
        /**
         * retryNo is printed as passed, with no offset added, so the caller decides whether
         * counting starts at 0 or 1.
         */
        fun chargeRetry(retryNo: Int) = "Transaction charge network failed, do retry number $retryNo"
        fun retryPolling(retryNo: Int) = "Transaction polling network failed, do retry number $retryNo"
        fun confirmRetry(retryNo: Int) = "Transaction confirmation network failed, do retry number $retryNo"
        /**
         * byClientId only picks the call name in the text: true gives "RejectByClientId network
         * failed, do retry number 2", false gives "Reject network failed, do retry number 2".
         */
        fun rejectionRetry(byClientId: Boolean, retryNo: Int) =
            if (byClientId) "RejectByClientId network failed, do retry number $retryNo"
            else "Reject network failed, do retry number $retryNo"

        /**
         * The state is shown through its toString, e.g. "...the transaction state: X is not
         * abortable" for a state that prints as X.
         */
        fun unabortableState(state: ATransactionState) =
            "Ignore abort command because the transaction state: $state is not abortable"

        /**
         * With byClientId=true and maxRetryLimit=3, the text reads "Unable to REJECT by client
         * transaction id after 3 retry attempts...". The false branch names QR code data instead.
         */
        fun rejectRetriedExhausted(byClientId: Boolean, maxRetryLimit: Int) =
            if (byClientId) "Unable to REJECT by client transaction id after $maxRetryLimit retry attempts, assume rejected because ono will auto-reverse the transaction"
            else "Unable to reject by qr code data after $maxRetryLimit retry attempts, assume rejected because ono will auto-reverse the transaction"

        /**
         * The inner if picks the API name inside the template. errorDetails is typed Any?, so any
         * object is shown through its toString, and null prints as "null".
         */
        fun foreignRejectFailed(
            byClientId: Boolean,
            transactionId: String,
            errorDetails: Any?
        ) = "${if (byClientId) "the RejectByClientTransactionId" else "the Reject"} api call was failed for an unknown transaction(switchId=$transactionId) with failure reason: $errorDetails"

        /**
         * The same transactionId is labelled clientId when byClientId is true and switchId
         * otherwise. The caller must pass the id that matches the flag.
         */
        fun foreignRejectSuccess(
            byClientId: Boolean,
            transactionId: String
        ) = if (byClientId) "the RejectByClientTransactionId api call was SUCCESSFUL for unknown transaction(clientId=$transactionId)"
        else "the Reject api call was successful for unknown transaction(switchId=$transactionId)"

        /**
         * clientId is nullable here, so a missing id shows up in the log as "clientId=null".
         */
        fun foreignChargeResult(clientId: String?) =
            "the Charge api call was successful for unknown transaction(clientId=$clientId)"

        /**
         * errorDetails is interpolated through ErrorDetails' own toString.
         */
        fun foreignChargeResultFailed(
            clientId: String,
            errorDetails: ErrorDetails
        ) = "the Charge api call failed for an unknown transaction(clientId=$clientId) with failure reason: $errorDetails"

        /**
         * The switch id is logged unchanged inside "switchId=...".
         */
        fun foreignPollResult(switchId: String) =
            "the Polling api call was successful for unknown transaction(switchId=$switchId)"

        fun foreignPollResultFailed(
            switchId: String,
            errorDetails: ErrorDetails
        ) = "the Polling api call failed for an unknown transaction(switchId=$switchId) with failure reason: $errorDetails"

        /**
         * The success and failure variants differ only in the word "successful" or "unsuccessful".
         * Neither takes error details.
         */
        fun foreignConfirmSuccess(switchId: String) =
            "the Confirm api call was successful for unknown transaction(switchId=$switchId)"

        fun foreignConfirmFailure(switchId: String) =
            "the Confirm api call was unsuccessful for unknown transaction(switchId=$switchId)"

        /**
         * The two branches return different kinds of text. The true branch is a literal String.
         * The false branch is Error.REJECTION_FAILED rendered by Translatable's toString, so what
         * it shows depends on how that class prints itself.
         */
        fun rejectionFailed(byClientId: Boolean) =
            if (byClientId) "Unable to REJECT by client transaction id, assume REJECTED as ono will auto-reject"
            else Error.REJECTION_FAILED.toString()

        /**
         * Both branches are plain literals that differ only in naming the client transaction id or
         * the QR payment info.
         */
        fun rejectionForCancelledTransactionFailed(byClientId: Boolean) =
            if (byClientId) "Unable to REJECT by client transaction id for cancelling, assume CANCELLED as ono will auto-reject"
            else "Unable to REJECT using qr payment info for cancelling, assume CANCELLED as ono will auto-reject"
    }

    /**
     * Informational texts: two keyed Translatables, plus two log builders for actions that name a
     * transaction other than the current one.
     */
    object Info {
        /**
         * The default text is built from three concatenated literals, and they join with single
         * spaces at the seams.
         */
        val MAYBE_CARDHOLDER_GOT_SMS = Translatable(
            "onoSDK_sms_prompt",
            "Due to a connection error this transaction has failed, even though the " +
                "cardholder may have received an SMS from their bank. This payment will be refunded back to the " +
                "cardholder. Retry this payment and if the cardholder is concerned then please send them a receipt."
        )
        /**
         * A Translatable built with only a key and a default, so no args are involved.
         */
        val DATECS_APPROVED = Translatable(
            "onoSDK_approved",
            "Approved"
        )

        /**
         * retryClientTransactionId is typed Any and the current id is nullable. Example: ids "a1"
         * and null give "...(clientId:a1) than the current transaction(clientId:null)."
         */
        fun gotVoidRequestForDifferentTransaction(
            currentTransactionClientId: String?,
            retryClientTransactionId: Any
        ) =
            "We got a void transaction action for a different transaction(clientId:" +
                "$retryClientTransactionId) than the current transaction(clientId:" +
                "$currentTransactionClientId)."

        /**
         * Same layout as the void variant above, with the incoming id first and the current id
         * second.
         */
        fun gotRetryRequestForDifferentTransaction(
            currentTransactionClientId: String?,
            retryClientTransactionId: Any
        ) =
            "We got a retry transaction authorization or finalization action for a different transaction" +
                "(clientId:$retryClientTransactionId) than the current transaction(clientId:$currentTransactionClientId)."
    }

    /**
     * Texts for the card machine screen, plus the key injection (RKI) group.
     */
    object Terminal {
        /**
         * The \n splits this text into two lines.
         */
        val TERMINAL_SIGNATURE_REQUIRED = "PLEASE SIGN\nON ACMEPAY APP"
        val TERMINAL_PROCESSING = "PROCESSING"
        val REMOVE_CARD = "REMOVE CARD"
        val ENTER_PIN = "ENTER PIN"
        /**
         * Unlike the upper-case screen texts above it, this value is mixed case.
         */
        val CARD_SWIPED_PIN_PROMPT = "Card Swiped"

        /**
         * Messages for the key injection flow. Most are Localise.string results fixed at first
         * access, one is a keyed Translatable, and three are builders.
         */
        object RKI {
            /**
             * Each of these four vals is resolved once, when RKI is first accessed.
             */
            val KEY_INJECTION_SUCCESSFUL = Localise.string(
                "onoSDK_rki_successful",
                "Key injection was successful"
            )
            val RKI_SERVER_REQUEST = Localise.string(
                "onoSDK_rki_server_request",
                "Contacting key injection server"
            )
            val RKI_INITIALIZING = Localise.string(
                "onoSDK_rki_initialising",
                "Initiating key injection"
            )
            val INJECTING_KEYS = Localise.string(
                "onoSDK_rki_injecting_keys",
                "Injecting keys to the card machine"
            )
            val RKI_DISABLED_OR_UNSUPPORTED = Localise.string(
                "onoSDK_rki_disabled",
                "Key injection is either disabled or not supported for this terminal model"
            )
            /**
             * A Translatable rather than a Localise.string result, unlike its neighbours. It has
             * its own key, separate from Error.TERMINAL_DISCONNECTED.
             */
            val TERMINAL_DISCONNECTED = Translatable(
                "onoSDK_rki_terminal_disconnected",
                "The terminal disconnected during key injection"
            )

            /**
             * Builds "MAKER-MODEL(serial)" for both terminals from manufacturer.name, model.name
             * and serialNumber. A null actualTerminal becomes the text "a NULL value". Example:
             * expected X-Y(123) and a null actual give "...expected current terminal to be
             * X-Y(123) but found a NULL value".
             */
            fun CONNECTED_DIFFERENT_TERMINAL(expectedTerminal: TerminalData, actualTerminal: TerminalData?) =
                "Terminal changed during the key injection request, expected current terminal to be ${expectedTerminal.manufacturer.name}-" +
                    "${expectedTerminal.model.name}(${expectedTerminal.serialNumber}) but found " +
                    "${if (actualTerminal != null) {
                        actualTerminal.manufacturer.name + "-" + actualTerminal.model.name +
                            "(" + actualTerminal.serialNumber + ")"
                    } else {
                        "a NULL value"
                    }
                    }"

            /**
             * The single %s placeholder in the default lines up with the one-element args list
             * holding the reason.
             */
            fun KEY_INJECTION_FAILED(reason: String) = Localise.string(
                "onoSDK_rki_injection_failed",
                "Key Injection failed: %s",
                listOf(reason)
            )

            /**
             * Uses named arguments. statusMessage is passed through toString, so the one arg is
             * always a String. If that property is nullable, a null value becomes the text "null"
             * rather than throwing.
             */
            fun TERMINAL_IS_BUSY(busyTerminal: TerminalData) = Localise.string(
                key = "onoSDK_rki_terminal_busy",
                defaultString = "Unable to initiate the key injection, the terminal is currently busy with: %s",
                args = listOf(busyTerminal.statusMessage.toString())
            )
        }
    }

    /**
     * Error texts. Most are keyed Translatables, some are bare Strings, and the builders at the
     * end mix both return types.
     */
    object Error {
        /**
         * Shares both its key and its default text with AUTHORIZATION_FAILED further down.
         */
        val DATECS_AUTHORIZATION_FAILED = Translatable(
            "onoSDK_authorization_failed",
            "Authorization failed"
        )
        val DATECS_INVALID_PRESENTATION_MODE = Translatable(
            key = "onoSDK_invalid_presentation_mode",
            defaultValue = "Invalid presentation mode"
        )
        val DATECS_INVALID_AUTHORIZATION_PAYLOAD = Translatable(
            key = "onoSDK_invalid_authorization_payload",
            defaultValue = "Invalid authorization payload"
        )
        val QPOS_TRADE_RESULT_IS_NULL = Translatable(
            "onoSDK_qpos_trade_result_null",
            "We did not receive a card read mode from the Card machine"
        )
        val QPOS_TRADE_DATA_HAS_NULL_MASKED_PAN = Translatable(
            "onoSDK_qpos_trade_result_null_masked_pan",
            "Qpos Swipe tradeData doesn't contain the masked PAN"
        )
        private val QPOS_TRADE_DATA_WAS_NULL = "Qpos returned NULL Swipe tradeData"
        val NO_QPOS_DETECTED = "NO QPOS DETECTED"
        val BLUETOOTH_DISABLED = Translatable(
            key = "onoSDK_failed_bluetooth_disabled",
            defaultValue = "Bluetooth disabled"
        )
        /**
         * A plain String whose \n puts "Please try again" on its own line.
         */
        val GENERIC_TIP_ERROR = "Something went wrong with Tip entry\nPlease try again"
        val TERMINAL_DOES_NOT_HAVE_REQUIRED_VERSION = Translatable(
            "onoSDK_failed_terminal_incorrect_version",
            "Attempt to start transaction with a terminal that does not have the required Ono version"
        )
        /**
         * Bare String; INVALID_CLIENT_TRANSACTION_ID below carries the same text as a keyed
         * Translatable.
         */
        val BLANK_CLIENT_TRANSACTION_ID_PROVIDED =
            "Attempt to start transaction with an empty clientTransactionUUID is not allowed"
        val AMOUNT_LESS_OR_EQUAL_TO_ZERO =
            "Attempt to start transaction with amount less or equal to zero is not allowed"
        val TIP_AMOUNT_LESS_THAN_ZERO = "Tip amount can't be less than zero"
        val TIP_AMOUNT_GREATER_OR_EQUAL_TO_TRANSACTION_AMOUNT = "Tip amount can't be greater or equal to the Transaction amount(sale + tip amount)"
        /**
         * From here, the entries are keyed Translatables whose keys all start with onoSDK_, except
         * NULL_API_INTERFACE.
         */
        val CHARGE_IN_PROGRESS = Translatable(
            "onoSDK_in_progress",
            "The payment is in progress"
        )
        val COULD_NOT_READ_CARD = Translatable(
            "onoSDK_card_not_read",
            "Could not read card, please try again"
        )
        val TRANSACTION_CANCELLED = Translatable(
            "onoSDK_cancelled",
            "Transaction cancelled"
        )
        val TRANSACTION_CANCELLED_FROM_APP = Translatable(
            "onoSDK_cancelled_app",
            "Transaction cancelled from app"
        )
        val TRANSACTION_TERMINATED = Translatable(
            "onoSDK_terminated",
            "Transaction terminated"
        )
        val NO_TRANSACTION_TO_FAIL = Translatable(
            "onoSDK_no_transaction_fail",
            "No transaction to fail"
        )
        val TERMINAL_DISCONNECTED = Translatable(
            "onoSDK_terminal_disconnected",
            "Card machine disconnected"
        )
        val TERMINAL_TIMEOUT_OCCURRED = Translatable(
            "onoSDK_terminal_error",
            "Card machine error occurred\nPlease try again"
        )
        val GOT_QR_FOR_CANCELLED_TRANSACTION = Translatable(
            "onoSDK_qr_cancelled",
            "qrTransaction was cancelled before the qrCode response was received, thus reject this qrCode"
        )
        /**
         * Also read by Internal.rejectionFailed for its non-client-id branch.
         */
        val REJECTION_FAILED = Translatable(
            "onoSDK_rejection_failed",
            "Unable to REJECT the transaction, the switch will automatically reverse it"
        )
        /**
         * Two separate cases: no ISO code at all, and a code present with no mapping (the next
         * entry).
         */
        val NULL_ISO_RESPONSE_CODE = Translatable(
            "onoSDK_iso_no_code",
            "ISO Response Code is NULL"
        )
        val UNMAPPED_ISO_RESPONSE_CODE = Translatable(
            "onoSDK_iso_not_mapped",
            "ISO Response Code mapping not found"
        )
        val NULL_API_INTERFACE = Translatable(
            "ono_null_api_interface",
            "The network API interface is NULL"
        )
        val NULL_ONO_AUTH_TOKEN_FROM_CORE = Translatable(
            "onoSDK_null_auth_token",
            "Ono authentication token from acmepay core is NULL"
        )
        val CONFIRMATION_FAILED = Translatable(
            "onoSDK_confirmation_failed",
            "Unable to CONFIRM the transaction, the switch will automatically reverse it"
        )
        val QR_TRANSACTION_REJECTED = Translatable(
            "onoSDK_qr_rejected",
            "The transaction has been rejected therefore reversing it"
        )
        val TRANSACTION_NOT_IN_EXPECTED_STATE = Translatable(
            "onoSDK_unexpected_state",
            "Invalid transaction state\nPlease try again"
        )
        val TRANSACTION_INFO_MISSING = Translatable(
            "onoSDK_info_missing",
            "Transaction info missing\nPlease try again"
        )
        val MERCHANT_NOT_AUTHORIZED = Translatable(
            "onoSDK_merchant_not_authorized",
            "Merchant not authorized"
        )
        val NOT_FOUND = Translatable(
            "onoSDK_not_found",
            "Not found"
        )
        /**
         * The name and the text describe different parts of the case: the name refers to cancelled
         * signature capture, while the text says the ono transaction id is missing.
         */
        val UNABLE_TO_REVERSE_TRANSACTION_SIGNATURE_CAPTURE_CANCELLED = Translatable(
            "onoSDK_unable_to_reverse_no_ono_transaction",
            "Can't reverse the authorized transaction that doesn't have the ono transaction id"
        )
        val NO_AUTHORIZATION_RESPONSE = Translatable(
            "onoSDK_no_authorization_response",
            "Transaction has no authorization response data"
        )
        val NULL_TRANSACTION_RESULT = Translatable(
            "onoSDK_ono_transaction_result_NULL",
            "Ono transaction result is NULL"
        )
        val NO_TERMINAL_ASSOCIATED_WITH_TRANSACTION = Translatable(
            "onoSDK_no_terminal",
            "There's no terminal associated with the current transaction"
        )
        val CARD_REMOVED_ERROR = Translatable(
            "onoSDK_card_removed",
            "Card was removed\nPlease ensure the card stays inserted and try again"
        )
        val APP_SELECTION_TIMEOUT_ERROR = Translatable(
            "onoSDK_app_selection_timeout",
            "Application not selected in time\nPlease try again"
        )
        val PIN_TIMEOUT_ERROR = Translatable(
            "onoSDK_pin_timeout",
            "PIN not entered in time"
        )
        private val PIN_CANCELED = Translatable(
            "onoSDK_pin_entry_cancelled",
            "PIN entry cancelled please try again"
        )
        private val UNKNOWN_TIMEOUT = Translatable(
            "onoSDK_unknown_timout",
            "A timeout occurred\nPlease try again"
        )
        val CARD_NOT_PRESENTED_IN_TIME = Translatable(
            "onoSDK_card_presentation_timeout",
            "A card was not presented in time"
        )
        val TRANSACTION_INFLIGHT = Translatable(
            "onoSDK_in_flight",
            "There's a transaction in flight already thus can't initialize another transaction"
        )
        val NO_TRANSACTION = Translatable(
            "onoSDK_no_transaction_action",
            "There's no active transaction, thus can't perform the specified action on the transaction"
        )
        val NO_FINALIZATION_DATA = Translatable(
            "onoSDK_no_finalization_data",
            "Transaction does not have finalization data"
        )
        val NO_SIGNATURE_PROVIDED = Translatable(
            "onoSDK_no_signature",
            "Transaction has no signature"
        )
        val NO_SWITCH_TRANSACTION_ID = Translatable(
            "onoSDK_no_switch_transaction_id",
            "Transaction does not have a switch TRANSACTION_ID"
        )
        val TERMINAL_BAD_STATE = Translatable(
            "onoSDK_bad_state",
            "Card machine in incorrect state\nPlease try again"
        )
        val CARD_NOT_SUPPORTED = Translatable(
            "onoSDK_card_not_supported",
            "Card not supported"
        )
        val UNKNOWN_ERROR_OCCURRED = Translatable(
            "onoSDK_unknown_error_occurred",
            "Something went wrong\nPlease try again"
        )
        private val NULL_ACTIVITY = Translatable(
            "onoSDK_integrated_null_activity",
            "Something went wrong\nPlease try again"
        )
        val TRANSACTION_REVERSED = Translatable(
            "onoSDK_reversed",
            "Transaction Reversed"
        )
        val TRANSACTION_DECLINED = Translatable(
            "onoSDK_declined",
            "Transaction Declined"
        )
        val TRANSACTION_DECLINED_BY_CARD_OR_TERMINAL = Translatable(
            "onoSDK_declined_card_terminal",
            "Transaction declined by card or card machine"
        )
        /**
         * The embedded single quotes and \n are part of the default text.
         */
        val ARPC_REQUIRED_BUT_MISSING = Translatable(
            "onoSDK_arpc_missing_required",
            "Authorization failed: 'The ARPC is missing'\nPlease try again"
        )
        /**
         * Same key and default as DATECS_AUTHORIZATION_FAILED, so both resolve to the same entry.
         */
        val AUTHORIZATION_FAILED = Translatable(
            "onoSDK_authorization_failed",
            "Authorization failed"
        )
        val TRANSACTION_CHARGE_ERROR = Translatable(
            "onoSDK_charge_error",
            "Ono transaction charge error"
        )
        /**
         * Keyed counterpart of BLANK_CLIENT_TRANSACTION_ID_PROVIDED, with identical wording.
         */
        val INVALID_CLIENT_TRANSACTION_ID = Translatable(
            "onoSDK_invalid_client_transaction_id",
            "Attempt to start transaction with an empty clientTransactionUUID is not allowed"
        )

        val TERMINAL_REPORTED_ERROR = Translatable(
            "onoSDK_reported_error",
            "Card machine encountered an error"
        )

        val TERMINAL_REPORTED_DECLINE = Translatable(
            "onoSDK_reported_decline",
            "Card was declined"
        )

        /**
         * Both ISO-related authorization failures prefix their reason with "Authorization
         * Failed:".
         */
        val ISO_CODE_AND_CHARGE_RESULT_MISMATCH = Translatable(
            "onoSDK_iso_result_mismatch",
            "Authorization Failed: 'Iso Code & Charge result mismatch'\nPlease try again"
        )
        val ISO_CODE_UPDATE_REQUIRED = Translatable(
            "onoSDK_iso_update_required",
            "Authorization Failed: An update is required, please update your reader"
        )
        /**
         * Bare String with no key, like UNKNOWN_CONNECTION_ERROR_OCCURRED below.
         */
        val DEVICE_NOT_PAIRED =
            "The card machine is not paired, put card machine in pairing mode and try again"
        private val TRANSACTION_TIMEOUT = Translatable(
            "onoSDK_timed_out",
            "Transaction timed out"
        )
        val TRANSACTION_CANCELLED_BY_USER = Translatable(
            "onoSDK_cancelled_reader",
            "Transaction cancelled by user"
        )
        val COULD_NOT_CONNECT_TO_SERVER = Translatable(
            "onoSDK_no_connectivity",
            "Could not connect to server, please try again"
        )
        val NO_RESPONSE_FROM_SERVER = Translatable(
            "onoSDK_no_server_response",
            "No response from the server, please try again"
        )
        val IO_ERROR = Translatable(
            "onoSDK_connection_error",
            "Connection error, please try again"
        )

        val NO_INTERNET_CONNECTION = Translatable(
            "onoSDK_no_internet",
            "No internet connection, please make sure you're connected to the internet and try again"
        )

        /**
         * Its text is the same as Internal.CONNECT_FAILED.
         */
        val UNKNOWN_CONNECTION_ERROR_OCCURRED =
            "Please ensure your card machine is on and nearby"
        val NULL_ONO_MERCHANT_ID = Translatable(
            "onoSDK_null_merchant_id",
            "The merchant ID is not set yet"
        )
        val NULL_TERMINAL = Translatable(
            "onoSDK_terminal_null",
            "Current terminal is set to NULL, thus can't perform any action on it"
        )

        val TERMINAL_UPDATE_FAILED = Translatable(
            "onoSDK_update_failed",
            "Terminal update failed"
        )
        /**
         * The quit, timeout and pending-state entries are built with named key and defaultValue
         * arguments.
         */
        val USER_CHOSE_QUIT_ON_AUTHORIZATION_RETRY_PROMPT = Translatable(
            key = "onoSDK_user_quit_authorization_retry_prompt",
            defaultValue = "User chose to quit retrying the transaction authorization"
        )
        val USER_CHOSE_QUIT_ON_FINALIZATION_RETRY_PROMPT = Translatable(
            key = "onoSDK_user_quit_finalization_retry_prompt",
            defaultValue = "User chose to quit retrying the transaction finalization"
        )
        val RETRY_OR_VOID_PROMPT_TIMEOUT = Translatable(
            key = "onoSDK_retry_prompt_timeout",
            defaultValue = "Timeout waiting for a response from the retry or void prompt"
        )
        val TRANSACTION_STUCK_IN_PENDING_STATE = Translatable(
            key = "onoSDK_stuck_pending_state",
            defaultValue = "Transaction stuck in pending state, please try again"
        )
        val TRANSACTION_FAILED = Translatable(
            key = "onoSDK_transaction_failed",
            defaultValue = "Transaction failed"
        )

        /**
         * Takes no input, yet is a function, so each call returns a new Translatable instead of a
         * shared instance.
         */
        fun transactionFailedWithTerminalNull() = Translatable(
            key = "onoSDK_failed_terminal_state",
            defaultValue = "Could not retry transaction because state terminal was null",
        )

        /**
         * The prefix appears twice: interpolated into the default and again as the only arg.
         * Example: "Cannot void" gives "Cannot void because the transaction is null" with args
         * ["Cannot void"].
         */
        fun noTransactionError(errorMessagePrefix: String) = Translatable(
            key = "onoSDK_failed_transaction_null",
            defaultValue = "$errorMessagePrefix because the transaction is null",
            args = listOf(errorMessagePrefix)
        )

        /**
         * Same pattern as noTransactionError, with "terminal" in place of "transaction".
         */
        fun noTerminalError(errorMessagePrefix: String) = Translatable(
            key = "onoSDK_failed_temrinal_null",
            defaultValue = "$errorMessagePrefix because the terminal is null",
            args = listOf(errorMessagePrefix)
        )

        /**
         * No args list is passed. statusMessage exists only in the default text, and a null status
         * prints as "busy with: null".
         */
        fun transactionFailedWithBusyTerminal(statusMessage: String?) = Translatable(
            key = "onoSDK_terminal_busy",
            defaultValue = "Unable to perform a transaction, the terminal is busy with: $statusMessage"
        )

        /**
         * Returns a plain String; a null code prints as "ISO response code null".
         */
        fun authorizationFailed(isoCode: String?) = "Authorization failed with ISO response code $isoCode"
        /**
         * CardPromptMode.describe is called twice, once for the default text and once for the arg,
         * so both carry the same description wrapped in "next time '... the card'".
         */
        fun removeCardAndTryAgainUsing(cardPromptMode: CardPromptMode) = Translatable(
            key = "onoSDK_remove_card_retry",
            defaultValue = "Remove the card\nnext time '" +
                "${CardPromptMode.describe(cardPromptMode)} the card'",
            args = listOf(CardPromptMode.describe(cardPromptMode))
        )

        /**
         * A null isoCode prints as "null fallback not yet supported...".
         */
        fun onoSwitchFallbackNotAllowedFromChip(isoCode: IsoResponseCode?) =
            "$isoCode fallback not yet supported from a CHIP transaction."

        /**
         * A non-null serial is put into the name: "A1" gives "Card machine A1 is not linked to
         * your business...", while null gives "Card machine is not linked...". The same
         * terminalName is the single arg.
         */
        fun terminalNotWhitelisted(serialNumber: String?): Translatable {
            val terminalName = if (serialNumber != null) "Card machine $serialNumber" else "Card machine"
            return Translatable(
                key = "onoSDK_not_whitelisted",
                defaultValue = "$terminalName is not linked to your business. " +
                    "Please confirm you are using the correct login or " +
                    "contact support.",
                args = listOf(terminalName)
            )
        }

        /**
         * The default and the arg treat null differently: the text reads "Invalid currency name:
         * null was provided", while the elvis makes the arg an empty string.
         */
        fun invalidCurrencyProvided(currency: String?) = Translatable(
            key = "onoSDK_invalid_currency",
            defaultValue = "Invalid currency name: $currency was provided",
            args = listOf(currency ?: "")
        )

        fun transactionFailedWithInvalidCurrency(currency: String) =
            "Attempt to start transaction with invalid currency: $currency"

        /**
         * "$$amountInCents" puts a literal dollar sign before the number. Example: 500 gives args
         * ["$500"] and the default text "amount(500)". A null amount gives "$null" and
         * "amount(null)".
         */
        fun invalidAmountValue(amountInCents: Long?) = Translatable(
            key = "onoSDK_invalid_amount",
            defaultValue = "Attempt to start transaction with amount(" +
                "$amountInCents) less or equal to zero is not allowed",
            args = listOf("$$amountInCents")
        )

        /**
         * Returns the base message alone when chargeResultMessage is null. Otherwise it returns a
         * second Translatable whose default embeds the base one.
         */
        fun unknownChargeResult(
            chargeResult: String?,
            chargeResultMessage: String?
        ): Translatable {
            // The arg is built with "$chargeResult", so a null result becomes the text "null" in
            // both the default and args.
            val baseMessage = Translatable(
                "onoSDK_unknown_charge_result",
                "Transaction Failed\nSwitch responded with unexpected charge result of `$chargeResult`",
                listOf("$chargeResult")
            )
            // The base message is put into the new default through Translatable's toString. The
            // args hold only the explanation, not the charge result.
            return if (chargeResultMessage != null) Translatable(
                "onoSDK_unknown_charge_result_message",
                "$baseMessage\n" +
                    "Charge result explanations was `$chargeResultMessage`",
                listOf(chargeResultMessage)
            )
            else baseMessage
        }

        /**
         * No args are given; a null chargeResult appears as "chargeResult=null" in the default.
         */
        fun confirmationResponseForUnapprovedCharge(chargeResult: String?) =
            Translatable(
                "onoSDK_confirmation_unapproved_charge",
                "Got the confirmation finalization result for transaction that had un-approved charge(chargeResult=" +
                    "$chargeResult)"
            )

        /**
         * Both the mode and the model are shown through their describe helpers rather than
         * toString.
         */
        fun unsupportedCardPromptMode(cardPromptMode: CardPromptMode, model: TerminalModel) =
            "'${CardPromptMode.describe(cardPromptMode)}' functionality is not supported by ${TerminalModel.describe(model)}, please contact support"

        /**
         * The \n places "Please try again" on a new line after the error text.
         */
        fun forcedUpdateFailed(error: String) = "Card machine update required but failed due to: $error\nPlease try again"

        /**
         * value is "(code)" when a code exists and empty otherwise. Example: 500 makes the default
         * end in "Please try again. (500)". With null it ends in "Please try again. " with a
         * trailing space.
         */
        fun internalServerError(errorCode: Int?): Translatable {
            val value = errorCode?.let { "($errorCode)" } ?: ""
            return Translatable(
                key = "ono_network_internal_server_error",
                defaultValue = "There was a problem with Acmepay's server. Please try again. $value",
                args = listOf("$value")
            )
        }

        /**
         * value quotes at most the first 100 characters of the message and is empty for a null or
         * empty message. Example: "timeout" gives "Network error \"timeout\"" followed by a new
         * line and "Please try again".
         */
        fun networkError(errorMessage: String?): Translatable {
            // errorMessage?.isNotEmpty() is null for a null message and false for an empty one;
            // both fall into the else branch.
            val value = when (errorMessage?.isNotEmpty()) {
                true -> "\"${errorMessage.take(100)}\""
                else -> ""
            }
            // The default text and the single arg use the same quoted or empty value.
            return Translatable(
                key = "onoSDK_network_error",
                defaultValue = "Network error $value\n" +
                    "Please try again",
                args = listOf(value)
            )
        }

        /**
         * The printer status is shown through its toString.
         */
        fun printerStatus(printerStatus: OnoPrinterStatus) = "Printer status $printerStatus"

        /**
         * Returns a literal "%s", so the caller must substitute the ISO code before showing the
         * text.
         */
        fun onoSwitchFallbackCodeReoccurring() = "%s has already happened before for this transaction"
    }
}
