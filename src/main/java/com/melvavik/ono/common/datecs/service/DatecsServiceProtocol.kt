/*
 * Declares the operations a payment-terminal service must offer: connecting, transactions, tips,
 * key check values and printing. Every method returns Unit, so implementations report outcomes by
 * dispatching actions.
 */
package com.melvavik.ono.common.datecs.service

import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.ono.common.modules.transaction.enums.OnoCurrency
import com.melvavik.ono.common.store.Action
import com.melvavik.ono.common.store.Dispatcher

/**
 * Subclasses hand the store's dispatch function to Dispatcher, the only outlet this contract gives
 * for results.
 */
abstract class DatecsServiceProtocol(dispatch: (Action) -> Unit) : Dispatcher(dispatch){
    abstract fun connect(terminal: Terminal)
    abstract fun disconnect()
    abstract fun startTransaction(transactionAmount: Long,transactionCurrency: OnoCurrency,clientTransactionId: String,tipAmountInCentsIncludedInAmount: Int,onoMerchantId: String,sdkMeta: String)
    abstract fun requestTipAmount(transactionAmount: Long, transactionCurrency: OnoCurrency)
    abstract fun terminalUpdated(terminal: Terminal)
    abstract fun transactionDismissed()
    abstract fun getKeyCheckValues()
    abstract fun transactionResponse(onoTransactionResult: String?)
    abstract fun printReceipt(onoPrintRequest: String?)
    abstract fun checkPrinterStatus()
}
