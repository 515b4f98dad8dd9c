package com.melvavik.payment_ui_sdk.presentation.binding.transaction

import com.melvavik.ono.common.modules.transaction.enums.TransactionState

/**
 * ABORTED also counts, so this stays true after the abort has finished.
 */
fun TransactionBinding.isTransactionAborting() = state == TransactionState.ABORTING || state == TransactionState.ABORTED

fun TransactionBinding.isTransactionInitializing() = state == TransactionState.INITIALIZING

fun TransactionBinding.isSubmittingSignature() = state == TransactionState.SUBMITTING_SIGNATURE
