/*
 * Adapts the QPOSService Bluetooth SDK to IQposSDKService. Init takes the SDK singleton, gives it
 * the application context, and registers a Handler on the constructing thread plus an
 * AndroidQposListener around the given listener, so SDK callbacks reach that listener. Most
 * methods forward one call and return nothing, so results come back through the listener;
 * nfcBatchData and sdkVersion return values directly. Ono enums are mapped onto SDK enums before
 * forwarding. doTrade syncs the device clock before checking for a card, and the key-loading
 * methods read named entries from a SensitiveMap.
 */
package com.melvavik.ono.android.dspread.service

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.dspread.xpos.QPOSService
import com.melvavik.ono.android.dspread.service.qpos.QposUtil
import com.melvavik.ono.common.dspread.service.qpos.IQposSDKService
import com.melvavik.ono.common.dspread.service.qpos.OnoQposListenerProtocol
import com.melvavik.ono.common.dspread.service.qpos.enums.OnoQposEmvOption
import com.melvavik.ono.common.dspread.service.qpos.enums.OnoQposLcdModeAlign
import com.melvavik.ono.common.dspread.service.qpos.enums.OnoQposTransactionType
import com.melvavik.ono.common.dspread.store.TransactionConfig
import com.melvavik.ono.common.logging.Logger
import com.melvavik.ono.common.models.SensitiveMap
import com.melvavik.ono.common.models.SensitiveString
import com.melvavik.ono.common.modules.transaction.enums.CardPromptMode
import com.melvavik.ono.common.modules.transaction.models.Transaction
import com.melvavik.ono.common.utils.Messages.Terminal
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Locale

class QposSDKService(context: Context, listener: OnoQposListenerProtocol):IQposSDKService {

    override val tag = "OnoSDK> QposSDKService>"
    private val qposService: QPOSService
    private var handler: Handler? = null

    init {
        if (handler == null) {
            // Looper.myLooper() is null on a thread without a Looper, so building this service on
            // such a thread throws from the !! call. SDK callbacks are posted to the Looper of the
            // constructing thread.
            handler = Handler(Looper.myLooper()!!)
        }

        qposService = QPOSService.getInstance(QPOSService.CommunicationMode.BLUETOOTH)

        // If getInstance gave no service, construction fails with this exception.
        qposService?.let {
            it.setConext(context.applicationContext)
            it.initListener(handler, AndroidQposListener(listener))
        } ?: throw Exception("Failed to initialize QPOS service")
    }

    override fun cancelSelectEmvApp() {
        qposService.cancelSelectEmvApp()
    }

    override fun cancelTrade() {
        qposService.cancelTrade()
    }

    override fun connectBT(address: String) {
        qposService.connectBT(address)
    }

    override fun disconnectBT() {
        qposService.disconnectBT()
    }

    override fun doEmvApp(emvOption: OnoQposEmvOption) {
        when (emvOption) {
            OnoQposEmvOption.START_WITH_FORCE_ONLINE -> {
                qposService.doEmvApp(QPOSService.EmvOption.START_WITH_FORCE_ONLINE);
            }
            else -> TODO("Map other emv options")
        }
    }

    override fun doTrade(
        transaction: Transaction,
        transactionConfig: TransactionConfig,
        cardPromptMode: CardPromptMode,
        keyIndex: Int) {
        // Tap takes priority. Any mode that allows tapping uses swipe/tap/insert. Otherwise, a
        // mode that allows inserting uses insert-only for INSERT_ONLY and swipe/tap/insert for the
        // rest. Anything else stays swipe-only.
        var cardTradeMode = QPOSService.CardTradeMode.ONLY_SWIPE_CARD;
        if (cardPromptMode.canTapCard()) {
            cardTradeMode = QPOSService.CardTradeMode.SWIPE_TAP_INSERT_CARD_NOTUP_UNALLOWED_LOW_TRADE;
        } else if (cardPromptMode.canInsertCard()) {
            cardTradeMode = when (cardPromptMode) {
                CardPromptMode.INSERT_ONLY -> QPOSService.CardTradeMode.ONLY_INSERT_CARD
                else -> QPOSService.CardTradeMode.SWIPE_TAP_INSERT_CARD_UNALLOWED_LOW_TRADE
            }
        }

        // The device clock is set first, then the trade mode, and only then does the card check
        // start, using the transaction timeout and key index.
        sendTime()
        qposService.setCardTradeMode(cardTradeMode);
        qposService.doCheckCard(transactionConfig.transactionTimeout, keyIndex);
    }

    override fun requestPin(maskedPan: SensitiveString, timeout: Int, keyIndex: Int) {
        // Passes the raw masked PAN and the ENTER_PIN prompt to the device's PIN entry.
        qposService.getPin(1,keyIndex,6,Terminal.ENTER_PIN, maskedPan.value,"",timeout);
    }

    override fun getQposId() {
        qposService.getQposId()
    }

    override fun quickReset() {
        // quickReset passes true to resetPosStatus, while resetPosStatus below uses the
        // no-argument overload.
        qposService.resetPosStatus(true)
    }

    override fun getQposInfo() {
        qposService.getQposInfo()
    }

    override fun isCardExist(timeout: Int) {
        qposService.isCardExist(timeout)
    }

    override fun lcdShowCloseDisplay() {
        qposService.lcdShowCloseDisplay()
    }

    override fun lcdShowCustomDisplay(
        lcdModeAlign: OnoQposLcdModeAlign,
        customDisplayString: String,
        timeout: Int
    ) {
        when (lcdModeAlign) {
            OnoQposLcdModeAlign.LCD_MODE_ALIGNCENTER -> {

                // Pass through
            }
            else -> TODO("Map other lcd display options")
        }
        // Only centre alignment reaches this call. The text is encoded in GBK and sent as hex, so
        // "AB" becomes bytes 41 42 before conversion.
        qposService.lcdShowCustomDisplay(
            QPOSService.LcdModeAlign.LCD_MODE_ALIGNCENTER,
            QposUtil.byteArray2Hex(customDisplayString.toByteArray(charset("GBK"))),
            timeout
        )
    }

    override fun nfcBatchData(): Map<String, String> {
        // Unlike most methods here, this returns data straight from the SDK instead of through the
        // listener.
        return qposService.getNFCBatchData()
    }

    override fun resetPosStatus() {
        qposService.resetPosStatus()
    }

    override fun selectEmvApp(emvOption: Int) {
        qposService.selectEmvApp(emvOption)
    }

    override fun sendOnlineProcessResult(arpc: String) {
        qposService.sendOnlineProcessResult(arpc)
    }

    override fun sendTime() {
        // The timestamp is 14 digits, from year down to second. Locale.ENGLISH keeps the digits
        // ASCII whatever the device locale.
        qposService.sendTime(currentDateTime())
    }

    override fun setAmount(
        amount: String?,
        cashbackAmount: String?,
        currencyCode: String?,
        transactionType: OnoQposTransactionType,
        shouldPosDisplayAmount: Boolean
    ) {
        when (transactionType) {
            OnoQposTransactionType.GOODS -> {
                // Only GOODS is forwarded, along with the amount, cashback, currency and display
                // flag unchanged.
                qposService.setAmount(
                    amount,
                    cashbackAmount,
                    currencyCode,
                    QPOSService.TransactionType.GOODS,
                    shouldPosDisplayAmount
                )
            }
            else -> TODO("Map other transaction types")
        }
    }

    override fun setAmountIcon(symbol: String?) {
        qposService.setAmountIcon(symbol)
    }

    override fun setBuzzerStatus(buzzerStatus: Int) {
        qposService.setBuzzerStatus(buzzerStatus)
    }

    override fun setShutdownTime(shutdownTime: Int) {
        qposService.setShutDownTime(shutdownTime)
    }

    override fun updateEmvConfig(emvApp: String?, emvCapk: String?) {
        qposService.updateEmvConfig(emvApp, emvCapk)
    }

    override fun retrieveEMVConfig(tlv: String) {
        qposService.updateEmvAPPByTlv(QPOSService.EMVDataOperation.getEmv, tlv)
    }

    override val sdkVersion: String
        get() = QPOSService.getSdkVersion()

    /**
     * When no format is passed, yyyyMMddHHmmss is used.
     */
    private fun currentDateTime(dateTimeFormat: String? = null) = "yyyyMMddHHmmss".let { defaultFormat ->
        SimpleDateFormat(dateTimeFormat ?: defaultFormat, Locale.ENGLISH)
            .format(System.currentTimeMillis())
    }

    override fun getKeyCheckValues() {
        qposService.getKeyCheckValue(0, QPOSService.CHECKVALUE_KEYTYPE.DUKPT_MKSK_ALLTYPE);
    }

    override fun setMasterKey(keysData: SensitiveMap) {
        Logger.i(
            tag,
            "setMasterKey",
            component = Logger.Component.RKI_COMPONENT
        )

        // getValue throws when a key is missing, and there is no try here, so the error reaches
        // the caller. A null value is allowed through the cast. The KCV is right-padded with '0'
        // to 16 characters, so "A1B2C3" becomes "A1B2C30000000000".
        val tmk = keysData.valueMap.getValue("tmk") as String?
        val tmkKcv = (keysData.valueMap.getValue("tmkKcv") as String?)?.padEnd(16, '0')

        qposService.setMasterKey(tmk, tmkKcv, 0);
    }

    override fun updateIPEK(keysData: SensitiveMap) {
        Logger.i(
            tag,
            "updateIPEK",
            component = Logger.Component.RKI_COMPONENT
        )

        try {
            val keyType = "00";
            // Each KSN prefers its IKSN entry: get returns null when that entry is missing, and
            // then getValue reads the fallback. sredIksn wins for both the SRED and EMV KSNs, so
            // when it is present those two sets match, since EMV also reuses ipekSred and its KCV.
            // pinIksn wins over pinKsn.
            val sredKsn = (keysData.valueMap.get("sredIksn") ?: keysData.valueMap.getValue("trkKsn")) as String?
            val ipekSred = keysData.valueMap.getValue("ipekSred") as String?
            val ipekSredKcv = (keysData.valueMap.getValue("ipekSredKcv") as String?)?.padEnd(16, '0')
            val emvKsn = (keysData.valueMap.get("sredIksn") ?: keysData.valueMap.getValue("emvKsn")) as String?
            val emvIpekSred = keysData.valueMap.getValue("ipekSred") as String?
            val emvIpekSredKcv = (keysData.valueMap.getValue("ipekSredKcv") as String?)?.padEnd(16, '0')
            val pinKsn = (keysData.valueMap.get("pinIksn") ?: keysData.valueMap.getValue("pinKsn")) as String?
            val ipekPin = keysData.valueMap.getValue("ipekPin") as String?
            val ipekPinKcv = (keysData.valueMap.getValue("ipekPinKcv") as String?)?.padEnd(16, '0')

            qposService.doUpdateIPEKOperation(
                keyType,
                sredKsn,
                ipekSred,
                ipekSredKcv,
                emvKsn,
                emvIpekSred,
                emvIpekSredKcv,
                pinKsn,
                ipekPin,
                ipekPinKcv
            )
        } catch (error: Exception) {
            // Any failure here, such as a missing entry or a failed cast, is logged under the RKI
            // component and swallowed, so the caller gets no exception.
            Logger.e(
                tag,
                error.message.toString(),
                component = Logger.Component.RKI_COMPONENT
            )
        }
    }
}
