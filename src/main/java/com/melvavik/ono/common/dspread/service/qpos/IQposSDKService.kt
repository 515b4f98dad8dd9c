/*
 * Declares the terminal SDK operations as an ISDKService, so they can be queued as
 * QueueCommand<IQposSDKService, QposCommandType> entries, the type
 * DspreadServiceProtocol.clearQposCommand accepts. It repeats the IOnoQposService calls, with a
 * non-null connect address. It adds key injection through setMasterKey, updateIPEK and
 * getKeyCheckValues, plus quickReset, retrieveEMVConfig and a required tag.
 */
package com.melvavik.ono.common.dspread.service.qpos

import com.melvavik.ono.common.dspread.service.qpos.enums.OnoQposEmvOption
import com.melvavik.ono.common.dspread.service.qpos.enums.OnoQposLcdModeAlign
import com.melvavik.ono.common.dspread.service.qpos.enums.OnoQposTransactionType
import com.melvavik.ono.common.dspread.store.TransactionConfig
import com.melvavik.ono.common.models.SensitiveMap
import com.melvavik.ono.common.models.SensitiveString
import com.melvavik.ono.common.modules.transaction.enums.CardPromptMode
import com.melvavik.ono.common.modules.transaction.models.Transaction
import com.melvavik.ono.common.queue.ISDKService

interface IQposSDKService : ISDKService {
    fun connectBT(address: String)

    /**
     * Key material arrives as a SensitiveMap rather than a plain Map, keeping its type distinct
     * from ordinary string maps.
     */
    fun setMasterKey(keysData: SensitiveMap)

    /**
     * Updates the Initial PIN Encryption Key (IPEK) for the terminal.
     */
    fun updateIPEK(keysData: SensitiveMap)

    fun getKeyCheckValues()

    fun disconnectBT()
    fun doEmvApp(emvOption: OnoQposEmvOption)
    fun doTrade(
        transaction: Transaction,
        transactionConfig: TransactionConfig,
        cardPromptMode: CardPromptMode,
        keyIndex: Int
    )

    fun cancelTrade()

    /**
     * Amount, cashback and currency are nullable strings; the transaction type and the display
     * flag are required.
     */
    fun setAmount(amount: String?, cashbackAmount: String?, currencyCode: String?, transactionType: OnoQposTransactionType, shouldPosDisplayAmount: Boolean)

    fun setAmountIcon(symbol: String?)
    fun sendOnlineProcessResult(arpc: String)

    fun getQposId()
    fun setBuzzerStatus(buzzerStatus: Int)
    fun setShutdownTime(shutdownTime: Int)

    fun quickReset()

    fun requestPin(maskedPan: SensitiveString, timeout: Int, keyIndex: Int)
    fun nfcBatchData(): Map<String, String>
    fun resetPosStatus()
    fun cancelSelectEmvApp()

    /**
     * Selects an EMV application on the card.
     */
    fun selectEmvApp(emvOption: Int)

    fun sendTime()
    fun lcdShowCustomDisplay(lcdModeAlign: OnoQposLcdModeAlign, customDisplayString: String, timeout: Int)
    fun lcdShowCloseDisplay()
    fun retrieveEMVConfig(tlv: String)
    fun isCardExist(timeout: Int)
    fun updateEmvConfig(emvApp: String?, emvCapk: String?)
    val sdkVersion: String

    fun getQposInfo()
    /**
     * Redeclared with override from ISDKService, so implementers must supply tag as a String.
     */
    override val tag: String
}
