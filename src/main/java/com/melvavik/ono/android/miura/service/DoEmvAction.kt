/*
 * Starts a purchase transaction on the reader for the given amount and currency. It then reports
 * either the returned card data through onCardInserted or an EMV failure mapped by the service.
 */
package com.melvavik.ono.android.miura.service

import com.miurasystems.miuralibrary.MpiClient
import com.miurasystems.miuralibrary.enums.InterfaceType
import com.miurasystems.miuralibrary.enums.TransactionType
import com.melvavik.ono.common.modules.transaction.enums.OnoCurrency

internal class DoEmvAction(
    private val transactionAmount: Long,
    private val transactionCurrency: OnoCurrency,
    private val service: MiuraSDKService
) : (MpiClient) -> Unit {

    override fun invoke(mpiClient: MpiClient) {
        // The Long amount is narrowed with toInt(), as in the PIN prompt, and the currency is sent
        // as its currency code.
        mpiClient.startTransaction(
            InterfaceType.MPI,
            TransactionType.Purchase,
            transactionAmount.toInt(),
            transactionCurrency.currencyCode,
        ).also { transactionResult ->
            if (transactionResult.isSuccess) {
                service.listener.onCardInserted(transactionResult.asSuccess().value)
            } else {
                service.listener.onEMVFailed(
                    service.mappedTransactionError(transactionResult.asError().error)
                )
            }
        }
    }

}
