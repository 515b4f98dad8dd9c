/*
 * Lists the steps of a QR transaction and groups them into sets that reducers and the canX helpers
 * test for membership. Only APPROVED passes true for postToCoreApprovedApi, and every other value
 * takes the false default.
 */
package com.melvavik.ono.common.modules.qr.enums

import com.melvavik.ono.common.modules.transaction.enums.ATransactionState

enum class QRTransactionState(override val postToCoreApprovedApi: Boolean = false) :
    ATransactionState {
    GET_ONO_STATUS,
    FETCHING,
    POLLING_STATUS,
    APPROVED(true),
    DECLINED,
    CANCELLING,
    CANCELLED,
    FAILED,
    CONFIRMING,
    REJECTING,
    REJECTED;

    companion object {
        val beforeShowingQrStates = setOf(
            CANCELLING,
            GET_ONO_STATUS,
            FETCHING
        )

        val abortableStates = setOf(
            GET_ONO_STATUS,
            FETCHING,
            POLLING_STATUS
        )

        val busyStates = setOf(
            FETCHING,
            CANCELLING,
            REJECTING,
            CONFIRMING
        )

        /**
         * TransactionCompletedReducer reports this set as the expected states when a transaction
         * is not completed.
         */
        val completedStates = setOf(
            APPROVED,
            CANCELLED,
            DECLINED,
            FAILED,
            REJECTED
        )

        val finalizingStates = setOf(
            CANCELLING,
            REJECTING,
            CONFIRMING
        )

        /**
         * Holds the same states as finalizingStates, minus CONFIRMING.
         */
        val rejectingStates = setOf(
            CANCELLING,
            REJECTING
        )

        /**
         * The "can" sets overlap by one state, so a transaction may move on without a gap:
         * FETCHING allows both fetching the QR and polling the status, and POLLING_STATUS allows
         * both polling and confirming.
         */
        val canFetchQrStates = setOf(GET_ONO_STATUS, FETCHING)
        val canPollStatusStates = setOf(FETCHING, POLLING_STATUS)
        val canConfirmStates = setOf(POLLING_STATUS, CONFIRMING)

        fun canFetchQr(state: QRTransactionState) = canFetchQrStates.contains(state)
        fun canPollStatus(state: QRTransactionState) = canPollStatusStates.contains(state)
        fun canConfirm(state: QRTransactionState) = canConfirmStates.contains(state)
    }
}
