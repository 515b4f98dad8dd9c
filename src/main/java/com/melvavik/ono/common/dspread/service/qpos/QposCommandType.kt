/*
 * Names each kind of terminal command the queue can hold; as an IQueueCommandType it types queued
 * commands such as those passed to clearQposCommand.
 */
package com.melvavik.ono.common.dspread.service.qpos

import com.melvavik.ono.common.queue.IQueueCommandType

enum class QposCommandType: IQueueCommandType {
    /**
     * Declaration order sets each entry's ordinal, so inserting an entry shifts the ordinals of
     * all entries after it.
     */
    CONNECT_TERMINAL,
    DISCONNECT_TERMINAL,
    SET_BUZZER_STATUS,
    SET_SHUTDOWN_TIME,
    DO_TRADE,
    REQUEST_PIN,
    SET_TRADE_AMOUNT,
    DO_EMV_APP,
    GET_TERMINAL_TIME,
    EMV_APP_SELECTED,
    CANCEL_EMV_APP_SELECTION,
    GET_TERMINAL_INFO,
    GET_TERMINAL_STATUS,
    GET_QPOS_ID,
    GET_NFC_BATCH_DATA,
    DISPLAY_MESSAGE,
    CLEAR_MESSAGE,
    UPDATE_EMV_CONFIG,
    RETRIEVE_EMV_CONFIG,
    CHECK_IF_CARD_EXISTS,
    RESET_TERMINAL,
    SUBMIT_ARPC,
    CANCEL_TRADE,
    QUICK_RESET,
    GET_KCV,
    INJECT_KEYS;
}
