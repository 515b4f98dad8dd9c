/*
 * Stateless helpers that turn the card reader's raw data into SDK models. Bluetooth names are
 * parsed into serial numbers, and checkDeviceIsDspread relies on serialNumberFromDevice returning
 * the INVALID_SERIAL_NUMBER text whenever parsing fails. Trade results, sensitive trade maps and
 * info maps from the reader become presentation modes, PIN decisions and TerminalInfo, while the
 * localised status strings supply the terminal display text.
 */
package com.melvavik.ono.common.dspread

import com.melvavik.ono.common.bluetooth.models.BluetoothDevice
import com.melvavik.ono.common.dspread.service.DspreadConstants
import com.melvavik.ono.common.dspread.service.qpos.enums.OnoQposDoTradeResult
import com.melvavik.ono.common.localisation.Localise
import com.melvavik.ono.common.models.SensitiveMap
import com.melvavik.ono.common.models.SensitiveString
import com.melvavik.ono.common.modules.terminal.models.TerminalInfo
import com.melvavik.ono.common.modules.transaction.OnoTransactionUtils
import com.melvavik.ono.common.modules.transaction.enums.CardPromptMode
import com.melvavik.ono.common.modules.transaction.enums.OnoCurrency
import com.melvavik.ono.common.modules.transaction.enums.PresentationMode
import com.melvavik.ono.common.modules.transaction.enums.TransactionState
import com.melvavik.ono.common.modules.transaction.models.PinEnforcedBy
import com.melvavik.ono.common.modules.transaction.models.Transaction
import com.melvavik.ono.common.utils.Messages

object OnoDspreadUtils {

    /**
     * Localised once, when the object is first used; it is also the failure marker that
     * serialNumberFromDevice returns.
     */
    val INVALID_SERIAL_NUMBER =
        Localise.string("onoSDK_invalid_serial", "Invalid Serial Number")
    val APPROVED = Localise.string("onoSDK_APPROVED", "APPROVED")
    val DECLINED = Localise.string("onoSDK_DECLINED", "DECLINED")
    val ABORTED = Localise.string("onoSDK_ABORTED", "ABORTED")
    val FAILED = Localise.string("onoSDK_FAILED", "FAILED")
    val PROCESSING = Localise.string("onoSDK_PROCESSING", "PROCESSING")

    /**
     * True when serialNumberFromDevice returns anything other than the invalid-serial text.
     */
    fun checkDeviceIsDspread(
        bluetoothDevice: BluetoothDevice
    ) = serialNumberFromDevice(bluetoothDevice) != INVALID_SERIAL_NUMBER

    // Derives the 7-digit serial number from the advertised device name
    fun serialNumberFromDevice(
        bluetoothDevice: BluetoothDevice
    ): String {
        val bluetoothDeviceName = bluetoothDevice.name ?: return INVALID_SERIAL_NUMBER

        // The first two patterns need an exact length and a case-insensitive prefix, and the last
        // nine characters must parse as an Int; only the last seven are returned. For example, a
        // 15-character name ending in 123456789 yields 3456789.
        if (bluetoothDeviceName.length == 15 &&
            bluetoothDeviceName.startsWith("yoco-", true) &&
            bluetoothDeviceName.substring(bluetoothDeviceName.length - 9).toIntOrNull() != null
        ) {
            return bluetoothDeviceName.substring(bluetoothDeviceName.length - 7)
        } else if (bluetoothDeviceName.length == 14 &&
            bluetoothDeviceName.startsWith("mpos", true) &&
            bluetoothDeviceName.substring(bluetoothDeviceName.length - 9).toIntOrNull() != null
        ) {
            return bluetoothDeviceName.substring(bluetoothDeviceName.length - 7)
        } else if (bluetoothDeviceName.lowercase().indexOf("yoco-go-") > -1) {
            val serialNumber = bluetoothDeviceName.substring(bluetoothDeviceName.length - 7)
            // The tail must parse to a positive Int, so 0000000 or a non-numeric tail is rejected.
            return if ((serialNumber.toIntOrNull() ?: 0) > 0) {
                bluetoothDeviceName.substring(bluetoothDeviceName.length - 7)
            } else {
                INVALID_SERIAL_NUMBER
            }
        } else return INVALID_SERIAL_NUMBER
    }

    /**
     * Contactless results, online or offline, both map to NFC, while NFC_DECLINED and NOT_ICC map
     * to the fallback modes.
     */
    fun convertTradeResultToTransactionType(
        tradeResult: OnoQposDoTradeResult
    ): PresentationMode =
        when (tradeResult) {
            OnoQposDoTradeResult.NFC_OFFLINE,
            OnoQposDoTradeResult.NFC_ONLINE -> {
                PresentationMode.NFC
            }
            OnoQposDoTradeResult.ICC -> {
                PresentationMode.CHIP
            }
            OnoQposDoTradeResult.MCR -> {
                PresentationMode.SWIPE
            }
            OnoQposDoTradeResult.NFC_DECLINED -> {
                PresentationMode.NFC_FALLBACK_TO_CHIP
            }
            OnoQposDoTradeResult.NOT_ICC -> {
                PresentationMode.CHIP_FALLBACK_TO_SWIPE
            }
            else -> TODO("DspreadModule> OnoDspreadUtils> convertTradeResultToTransactionType: TradeResult($tradeResult) not mapped to any TransactionType yet")
        }

    /**
     * Prepends a single zero; for example, a currency code of 123 becomes 0123.
     */
    fun currencyCode(
        currency: OnoCurrency
    ): String = "0" + currency.currencyCode


    fun messageForCompletedTransaction(
        transaction: Transaction,
        isCardStillInserted: Boolean = false
    ): String {
        return terminalDisplayMessage(transaction.state, isCardStillInserted)
    }

    /**
     * A null or unlisted state shows the processing text. For the final states, with the card
     * still inserted, the remove-card prompt follows on a second line.
     */
    fun terminalDisplayMessage(
        transactionState: TransactionState?,
        isCardStillInserted: Boolean = false
    ): String {
        return if (isCardStillInserted) {
            when (transactionState) {
                TransactionState.APPROVED -> "$APPROVED\n${Messages.Terminal.REMOVE_CARD}"
                TransactionState.DECLINED -> "$DECLINED\n${Messages.Terminal.REMOVE_CARD}"
                TransactionState.ABORTED -> "$ABORTED\n${Messages.Terminal.REMOVE_CARD}"
                TransactionState.ERROR -> "$FAILED\n${Messages.Terminal.REMOVE_CARD}"
                else -> "$PROCESSING"
            }
        } else {
            when (transactionState) {
                TransactionState.APPROVED -> "$APPROVED"
                TransactionState.DECLINED -> "$DECLINED"
                TransactionState.ABORTED -> "$ABORTED"
                TransactionState.ERROR -> "$FAILED"
                else -> "$PROCESSING"
            }
        }
    }

    /**
     * Order matters: PIN data already captured means no enforcer at all. Next, a prompt mode that
     * forces a PIN on swipe wins. Only otherwise does the card's service code decide, and a
     * missing service code gives null.
     */
    fun getPinEnforcer(
        tradeResult: SensitiveMap?,
        cardPromptMode: CardPromptMode
    ): PinEnforcedBy? = when {
        hasPinData(tradeResult) -> null
        cardPromptMode.mustForceAskForPinOnSwipe() -> PinEnforcedBy.OnoCardPromptMode(
            cardPromptMode
        )
        else -> getServiceCode(tradeResult)
            ?.takeIf { OnoTransactionUtils.shouldAskForPin(it) }
            ?.let { PinEnforcedBy.CardServiceCode(it) }
    }

    /**
     * True only when both pinBlock and pinKsn are present and non-blank; a missing key counts as
     * blank.
     */
    fun hasPinData(tradeResult: SensitiveMap?): Boolean {
        if (tradeResult == null) return false
        val pinBlock = tradeResult.valueMap["pinBlock"]?.isBlank() ?: true
        val pinKsn = tradeResult.valueMap["pinKsn"]?.isBlank() ?: true
        return !(pinBlock || pinKsn)
    }

    /**
     * Battery text such as 85% becomes 85, and the charging flag is true only for the text true in
     * any case. The EMV config version fills both the app and capk entries, and the raw info is
     * copied into the result.
     */
    fun qposResponseToTerminalInfo(
        info: Map<String, String>,
        sdkVersion: String?,
        emvConfigVersion: String?
    ) = TerminalInfo(
        null,
        DspreadConstants.QPOS_MODEL,
        info[DspreadConstants.FIRMWARE_VERSION],
        info[DspreadConstants.HARDWARE_VERSION],
        info[DspreadConstants.IS_CHARGING]?.toBoolean(),
        info[DspreadConstants.BATTERY_PERCENTAGE]?.substringBefore('%')?.toIntOrNull(),
        sdkVersion,
        info[DspreadConstants.BOOTLOADER_VERSION],
        emvConfigVersion,
        if (emvConfigVersion != null)
            mapOf("app" to emvConfigVersion, "capk" to emvConfigVersion) else null,
        info.toMap()
    )

    /**
     * Keeps the last seven characters; a shorter ID is returned whole, and a missing one gives
     * null.
     */
    fun serialNumberFromIDResponse(info: Map<String, String>): String? =
        info[DspreadConstants.QPOS_ID]?.takeLast(7)

    fun getServiceCode(
        sensitiveTradeData: SensitiveMap?
    ) = sensitiveTradeData?.valueMap?.get("serviceCode")

    /**
     * Null when there is no trade data or no maskedPAN key.
     */
    fun getMaskedPan(sensitiveTradeData: SensitiveMap?): SensitiveString? =
        sensitiveTradeData?.valueMap?.get("maskedPAN")?.let { SensitiveString(it) }

}
