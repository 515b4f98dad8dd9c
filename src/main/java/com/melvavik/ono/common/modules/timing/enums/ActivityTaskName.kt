/*
 * Enumerates the named stages of an activity that can be timed, from permissions and terminal
 * setup through card input, authorizing and finalizing. A companion helper picks out the stages
 * that wait on the user.
 */
package com.melvavik.ono.common.modules.timing.enums

enum class ActivityTaskName {
    AWAITING_PERMISSIONS,
    AWAITING_IDENTIFICATION,
    CONNECT_TERMINAL,
    AWAITING_TERMINAL_CONNECTION,
    UPDATE_TERMINAL,
    GET_KCV,
    TRANSACTION,
    AWAITING_CARD,
    AWAITING_PIN,
    AWAITING_SIGNATURE,
    AWAITING_TIP,
    AWAITING_EMV_APP_SELECTION,
    POSTING_SIGNATURE,
    ARPC_HANDLING,
    AUTHORIZING,
    FINALIZING,
    TERMINAL_RKI,
    TERMINAL_RKI_START_KEY_INJECTION,
    TERMINAL_RKI_SERVER_REQUEST,
    TERMINAL_RKI_GET_DATA,
    GET_ONO_SERVICE_STATUS,
    POLLING_CHARGE_RESULT,
    FETCH_QR_CODE;

    companion object {
        /**
         * Builds a new set on each call, holding the five stages that wait for user input: card,
         * PIN, signature, tip and EMV app selection.
         */
        fun userInputActivityNames() = setOf(
            AWAITING_CARD,
            AWAITING_PIN,
            AWAITING_SIGNATURE,
            AWAITING_TIP,
            AWAITING_EMV_APP_SELECTION
        )
    }
}
