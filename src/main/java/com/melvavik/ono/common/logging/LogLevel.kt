/*
 * Five severities ordered by integer value from TRACE 0 to ERROR 4; transaction states with
 * postToCoreApprovedApi map to INFO and all other states to DEBUG.
 */
package com.melvavik.ono.common.logging

import com.melvavik.ono.common.modules.transaction.enums.ATransactionState

enum class LogLevel(val value: Int) {
    TRACE(0), DEBUG(1), INFO(2), WARN(3), ERROR(4);
    companion object {
        fun logLevelForTransactionState(transactionState: ATransactionState): LogLevel {
            return if (transactionState.postToCoreApprovedApi) INFO else DEBUG
        }
    }
}
