/*
 * Describes the direct calls to the card terminal: Bluetooth connect and disconnect, starting and
 * cancelling a trade, amount entry and EMV application choice. It also covers the online result,
 * PIN request, LCD display, card check and configuration reads. Next to IQposSDKService it lacks
 * the key-injection, quickReset, retrieveEMVConfig and tag members, and it does not extend
 * ISDKService.
 */
package com.melvavik.ono.common.dspread.service.qpos

import com.melvavik.ono.common.dspread.service.qpos.enums.OnoQposEmvOption
import com.melvavik.ono.common.dspread.service.qpos.enums.OnoQposLcdModeAlign
import com.melvavik.ono.common.dspread.service.qpos.enums.OnoQposTransactionType
import com.melvavik.ono.common.dspread.store.TransactionConfig
import com.melvavik.ono.common.models.SensitiveString
import com.melvavik.ono.common.modules.transaction.enums.CardPromptMode
import com.melvavik.ono.common.modules.transaction.models.Transaction

interface IOnoQposService {
    /**
     * The address is nullable here but non-null in IQposSDKService.connectBT.
     */
    fun connectBT(address: String?)

    fun disconnectBT()
    fun doEmvApp(emvOption: OnoQposEmvOption)
    fun doTrade(
        transaction: Transaction,
        transactionConfig: TransactionConfig,
        cardPromptMode: CardPromptMode,
        keyIndex: Int
    )

    fun sendOnlineProcessResult(arpc: String)
    fun cancelTrade()

    fun setAmount(
        amount: String?,
        cashbackAmount: String?,
        currencyCode: String?,
        transactionType: OnoQposTransactionType,
        shouldPosDisplayAmount: Boolean
    )

    fun setAmountIcon(symbol: String?)
    fun getQposId()
    fun setBuzzerStatus(buzzerStatus: Int)
    fun setShutdownTime(shutdownTime: Int)
    fun updateEmvConfig(emvApp: String?, emvCapk: String?)

    val sdkVersion: String

    fun getQposInfo()
    fun requestPin(maskedPan: SensitiveString, timeout: Int, keyIndex: Int)
    /**
     * The only function here that returns data directly; the rest return Unit.
     */
    fun nfcBatchData(): Map<String, String>
    fun resetPosStatus()
    fun cancelSelectEmvApp()
    fun selectEmvApp(emvOption: Int)

    fun sendTime()
    fun lcdShowCustomDisplay(lcdModeAlign: OnoQposLcdModeAlign, customDisplayString: String, timeout: Int)
    fun lcdShowCloseDisplay()

    fun isCardExist(timeout: Int)
}
