package com.melvavik.ono.common.dspread.store

/**
 * Helper class to organize the transaction configuration run times of Dspread methods.
 */
data class TransactionConfig(
    /**
     * Transaction timeout to use
     */
    val transactionTimeout: Int,
    /**
     * Transaction final message linger to use
     */
    val transactionFinalMessageLinger: Int
)
