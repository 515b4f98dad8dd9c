/*
 * Declares a MediatorUseCase that takes a String and produces a TransactionsLookupResult; it holds
 * the transaction repository but adds no members.
 */
package com.melvavik.shared.domain.transaction

import com.melvavik.shared.data.TransactionRepository
import com.melvavik.shared.data.api.transaction.TransactionsLookupResult
import com.melvavik.shared.domain.common.MediatorUseCase

open class LookupIntegratorTransactionsUseCase(private val repository: TransactionRepository) :
    MediatorUseCase<String, TransactionsLookupResult>()
