/*
 * Adapts DSPread QPOS SDK callbacks to the platform-neutral OnoQposListenerProtocol by relaying
 * each one to the single listener given at construction. Most methods pass their arguments
 * straight through. Those carrying QPOSService enums translate each constant to the same-named Ono
 * constant with an exhaustive when, most of those carrying Hashtables hand over a copied read-only
 * Kotlin map, and onDeviceFound rebuilds the Android device as the Ono Bluetooth model. In every
 * converted case a null argument is still forwarded, as null. No state is kept between calls, so
 * the SDK may invoke callbacks in any order, and each is relayed at once on the thread that called
 * it.
 */
package com.melvavik.ono.android.dspread.service

import android.bluetooth.BluetoothDevice
import com.dspread.xpos.QPOSService
import com.melvavik.ono.common.dspread.service.qpos.OnoQposListenerProtocol
import com.melvavik.ono.common.dspread.service.qpos.enums.OnoQposDisplay
import com.melvavik.ono.common.dspread.service.qpos.enums.OnoQposDoTradeResult
import com.melvavik.ono.common.dspread.service.qpos.enums.OnoQposError
import com.melvavik.ono.common.dspread.service.qpos.enums.OnoQposTransactionResult
import com.melvavik.ono.common.dspread.service.qpos.enums.OnoQposUpdateInformationResult
import java.util.HashMap
import java.util.Hashtable
import java.util.LinkedHashMap

/**
 * Forwards DSPread QPOS callbacks to the Ono listener, mapping DSPread enums and
 * hashtables to their Ono counterparts.
 */
class AndroidQposListener(
    val listener: OnoQposListenerProtocol
) : QPOSService.QPOSServiceListener {

    val TAG = "OnoSDK> Dspread>AndroidQposListener>"

    /**
     * Each forwarding method calls the listener directly, with no try/catch and no thread switch,
     * so an exception thrown by the Ono listener propagates back into whichever QPOS SDK callback
     * invoked it.
     */
    override fun onRequestQposConnected() {
        listener.onRequestQposConnected()
    }

    override fun onReturnSetSleepTimeResult(isSuccess: Boolean) {
        listener.onReturnSetSleepTimeResult(isSuccess)
    }

    /**
     * The terminal ID table is handed over as the SDK's own Hashtable, without the toMap copy that
     * onQposInfoResult makes, so the listener sees the very instance the SDK passed in.
     */
    override fun onQposIdResult(terminalData: Hashtable<String, String>?) {
        listener.onQposIdResult(terminalData)
    }

    override fun onQposInfoResult(terminalInfo: Hashtable<String, String>?) {
        // toMap copies the entries into a new read-only map, so later changes to the SDK's
        // Hashtable do not reach the listener. An empty table gives an empty map, while a null
        // table stays null and is still forwarded.
        val infoMap: Map<String, String>? = terminalInfo?.let { terminalInfo.toMap() }
        listener.onQposInfoResult(infoMap)
    }

    override fun onRequestQposDisconnected() {
        listener.onRequestQposDisconnected()
    }

    override fun onRequestNoQposDetected() {
        listener.onRequestNoQposDetected()
    }

    override fun onRequestSetAmount() {
        listener.onRequestSetAmount()
    }

    override fun onRequestWaitingUser() {
        listener.onRequestWaitingUser()
    }

    override fun onDoTradeResult(cardReadMode: QPOSService.DoTradeResult?, sensitiveTradeData: Hashtable<String, String>?) {
        // The when lists every SDK constant plus null, so it compiles as an exhaustive expression,
        // and an added SDK constant stops compilation until it is mapped. For example, ICC becomes
        // OnoQposDoTradeResult.ICC and null becomes null; the listener is called in both cases.
        val result = when (cardReadMode) {
            QPOSService.DoTradeResult.NONE -> OnoQposDoTradeResult.NONE
            QPOSService.DoTradeResult.MCR -> OnoQposDoTradeResult.MCR
            QPOSService.DoTradeResult.NFC_ONLINE -> OnoQposDoTradeResult.NFC_ONLINE
            QPOSService.DoTradeResult.ICC -> OnoQposDoTradeResult.ICC
            QPOSService.DoTradeResult.NOT_ICC -> OnoQposDoTradeResult.NOT_ICC
            QPOSService.DoTradeResult.BAD_SWIPE -> OnoQposDoTradeResult.BAD_SWIPE
            QPOSService.DoTradeResult.NO_RESPONSE -> OnoQposDoTradeResult.NO_RESPONSE
            QPOSService.DoTradeResult.NFC_OFFLINE -> OnoQposDoTradeResult.NFC_OFFLINE
            QPOSService.DoTradeResult.NFC_DECLINED -> OnoQposDoTradeResult.NFC_DECLINED
            QPOSService.DoTradeResult.NO_UPDATE_WORK_KEY -> OnoQposDoTradeResult.NO_UPDATE_WORK_KEY
            null -> null
        }
        // The card data is copied only after the read mode is mapped. Keys and values are the same
        // String objects, so nothing in the sensitive data is altered, filtered or masked here.
        val sensitiveData: Map<String, String>? = sensitiveTradeData?.let { sensitiveTradeData.toMap() }
        listener.onDoTradeResult(result, sensitiveData)
    }

    /**
     * The app name list is forwarded as the same ArrayList the SDK supplied, so the listener reads
     * the SDK's list directly.
     */
    override fun onRequestSelectEmvApp(appNameList: ArrayList<String>?) {
        listener.onRequestSelectEmvApp(appNameList)
    }

    override fun onRequestTime() {
        listener.onRequestTime()
    }

    override fun onRequestDisplay(display: QPOSService.Display?) {
        // Display prompts map one-to-one by name, for example REMOVE_CARD to
        // OnoQposDisplay.REMOVE_CARD. A null display reaches the listener as null rather than
        // being dropped.
        val displayMessage = when (display) {
            QPOSService.Display.MSR_DATA_READY -> OnoQposDisplay.MSR_DATA_READY
            QPOSService.Display.PLEASE_WAIT -> OnoQposDisplay.PLEASE_WAIT
            QPOSService.Display.TRY_ANOTHER_INTERFACE -> OnoQposDisplay.TRY_ANOTHER_INTERFACE
            QPOSService.Display.PROCESSING -> OnoQposDisplay.PROCESSING
            QPOSService.Display.REMOVE_CARD -> OnoQposDisplay.REMOVE_CARD
            QPOSService.Display.TRANSACTION_TERMINATED -> OnoQposDisplay.TRANSACTION_TERMINATED
            QPOSService.Display.INPUT_PIN_ING -> OnoQposDisplay.INPUT_PIN_ING
            QPOSService.Display.MAG_TO_ICC_TRADE -> OnoQposDisplay.MAG_TO_ICC_TRADE
            QPOSService.Display.INPUT_OFFLINE_PIN_ONLY -> OnoQposDisplay.INPUT_OFFLINE_PIN_ONLY
            QPOSService.Display.CARD_REMOVED -> OnoQposDisplay.CARD_REMOVED
            QPOSService.Display.INPUT_LAST_OFFLINE_PIN -> OnoQposDisplay.INPUT_LAST_OFFLINE_PIN
            QPOSService.Display.PIN_OK -> OnoQposDisplay.PIN_OK
            QPOSService.Display.CLEAR_DISPLAY_MSG -> OnoQposDisplay.CLEAR_DISPLAY_MSG
            null -> null
        }
        listener.onRequestDisplay(displayMessage)
    }

    override fun onTradeCancelled() {
        listener.onTradeCancelled()
    }

    /**
     * The TLV strings in this callback and the next two are passed through unparsed; any decoding
     * happens in the Ono listener.
     */
    override fun onRequestOnlineProcess(authorizationTLV: String?) {
        listener.onRequestOnlineProcess(authorizationTLV)
    }

    override fun onReturnReversalData(declinedTLV: String?) {
        listener.onReturnReversalData(declinedTLV)
    }

    override fun onRequestBatchData(acceptedTLV: String?) {
        listener.onRequestBatchData(acceptedTLV)
    }

    override fun onQposIsCardExist(exists: Boolean) {
        listener.onQposIsCardExist(exists)
    }

    override fun onLcdShowCustomDisplay(isMessageDisplayed: Boolean) {
        listener.onLcdShowCustomDisplay(isMessageDisplayed)
    }

    override fun onError(error: QPOSService.Error?) {
        // Each SDK error constant maps to the Ono error of the same name. Because the when is
        // exhaustive, a new SDK error cannot be left unmapped without a compile failure.
        val errorMessage = when (error) {
            QPOSService.Error.CMD_TIMEOUT -> OnoQposError.CMD_TIMEOUT
            QPOSService.Error.MAC_ERROR -> OnoQposError.MAC_ERROR
            QPOSService.Error.CMD_NOT_AVAILABLE -> OnoQposError.CMD_NOT_AVAILABLE
            QPOSService.Error.DEVICE_RESET -> OnoQposError.DEVICE_RESET
            QPOSService.Error.UNKNOWN -> OnoQposError.UNKNOWN
            QPOSService.Error.DEVICE_BUSY -> OnoQposError.DEVICE_BUSY
            QPOSService.Error.INPUT_OUT_OF_RANGE -> OnoQposError.INPUT_OUT_OF_RANGE
            QPOSService.Error.INPUT_INVALID_FORMAT -> OnoQposError.INPUT_INVALID_FORMAT
            QPOSService.Error.INPUT_ZERO_VALUES -> OnoQposError.INPUT_ZERO_VALUES
            QPOSService.Error.INPUT_INVALID -> OnoQposError.INPUT_INVALID
            QPOSService.Error.CASHBACK_NOT_SUPPORTED -> OnoQposError.CASHBACK_NOT_SUPPORTED
            QPOSService.Error.CRC_ERROR -> OnoQposError.CRC_ERROR
            QPOSService.Error.COMM_ERROR -> OnoQposError.COMM_ERROR
            QPOSService.Error.EMV_APP_CFG_ERROR -> OnoQposError.EMV_APP_CFG_ERROR
            QPOSService.Error.EMV_CAPK_CFG_ERROR -> OnoQposError.EMV_CAPK_CFG_ERROR
            QPOSService.Error.APDU_ERROR -> OnoQposError.APDU_ERROR
            QPOSService.Error.APP_SELECT_TIMEOUT -> OnoQposError.APP_SELECT_TIMEOUT
            QPOSService.Error.ICC_ONLINE_TIMEOUT -> OnoQposError.ICC_ONLINE_TIMEOUT
            QPOSService.Error.AMOUNT_OUT_OF_LIMIT -> OnoQposError.AMOUNT_OUT_OF_LIMIT
            QPOSService.Error.TIMEOUT -> OnoQposError.TIMEOUT
            QPOSService.Error.WR_DATA_ERROR -> OnoQposError.WR_DATA_ERROR
            null -> null
        }
        listener.onError(errorMessage)
    }

    override fun onEmvICCExceptionData(iccExceptionTlv: String?) {
        listener.onEmvICCExceptionData(iccExceptionTlv)
    }

    /**
     * The result flag, ksn, atr and atrLength are forwarded as given. atrLength is not checked
     * against the atr string here, and the ICC variant below behaves the same.
     */
    override fun onReturnPowerOnNFCResult(isSuccess: Boolean, ksn: String?, atr: String?, atrLength: Int) {
        listener.onReturnPowerOnNFCResult(isSuccess, ksn, atr, atrLength)
    }

    override fun onReturnSetMasterKeyResult(isSuccess: Boolean) {
        listener.onReturnSetMasterKeyResult(isSuccess)
    }

    override fun onReturnPowerOnIccResult(isSuccess: Boolean, ksn: String?, atr: String?, atrLength: Int) {
        listener.onReturnPowerOnIccResult(isSuccess, ksn, atr, atrLength)
    }

    fun onSetBuzzerResult(isSuccess: Boolean) {
        listener.onSetBuzzerResult(isSuccess)
    }

    override fun onBatchWriteMifareCardResult(message: String?, cardData: Hashtable<String, List<String>>?) {
        // toMap copies only the outer table. Each List<String> value is the same list object the
        // SDK passed, so mutating a list in the listener still affects the SDK's data.
        val infoMap: Map<String, List<String>>? = cardData?.let { cardData.toMap() }
        listener.onBatchWriteMifareCardResult(message, infoMap)
    }

    fun onQposDoTradeLog(isSuccess: Boolean) {
        listener.onQposDoTradeLog(isSuccess)
    }

    override fun onVerifyMifareCardResult(isSuccess: Boolean) {
        listener.onVerifyMifareCardResult(isSuccess)
    }

    fun onGetSleepModeTime(sleepTime: String?) {
        listener.onGetSleepModeTime(sleepTime)
    }

    override fun onSetBuzzerStatusResult(status: Boolean) {
        listener.onSetBuzzerStatusResult(status)
    }

    override fun onRequestTransactionResult(transactionResult: QPOSService.TransactionResult?) {
        // Transaction outcomes map by name, for example DECLINED to
        // OnoQposTransactionResult.DECLINED. A null outcome yields a null result, which the
        // listener must be ready to handle.
        val result = when (transactionResult) {
            QPOSService.TransactionResult.APPROVED -> OnoQposTransactionResult.APPROVED
            QPOSService.TransactionResult.TERMINATED -> OnoQposTransactionResult.TERMINATED
            QPOSService.TransactionResult.DECLINED -> OnoQposTransactionResult.DECLINED
            QPOSService.TransactionResult.CANCEL -> OnoQposTransactionResult.CANCEL
            QPOSService.TransactionResult.CAPK_FAIL -> OnoQposTransactionResult.CAPK_FAIL
            QPOSService.TransactionResult.NOT_ICC -> OnoQposTransactionResult.NOT_ICC
            QPOSService.TransactionResult.SELECT_APP_FAIL -> OnoQposTransactionResult.SELECT_APP_FAIL
            QPOSService.TransactionResult.DEVICE_ERROR -> OnoQposTransactionResult.DEVICE_ERROR
            QPOSService.TransactionResult.CARD_NOT_SUPPORTED -> OnoQposTransactionResult.CARD_NOT_SUPPORTED
            QPOSService.TransactionResult.MISSING_MANDATORY_DATA -> OnoQposTransactionResult.MISSING_MANDATORY_DATA
            QPOSService.TransactionResult.CARD_BLOCKED_OR_NO_EMV_APPS -> OnoQposTransactionResult.CARD_BLOCKED_OR_NO_EMV_APPS
            QPOSService.TransactionResult.INVALID_ICC_DATA -> OnoQposTransactionResult.INVALID_ICC_DATA
            QPOSService.TransactionResult.FALLBACK -> OnoQposTransactionResult.FALLBACK
            QPOSService.TransactionResult.NFC_TERMINATED -> OnoQposTransactionResult.NFC_TERMINATED
            QPOSService.TransactionResult.CARD_REMOVED -> OnoQposTransactionResult.CARD_REMOVED
            QPOSService.TransactionResult.TRADE_LOG_FULL -> OnoQposTransactionResult.TRADE_LOG_FULL
            null -> null
        }
        listener.onRequestTransactionResult(result)
    }

    fun onRequestTransactionLog(transactionLog: String?) {
        listener.onRequestTransactionLog(transactionLog)
    }

    fun onReturnGetQuickEmvResult(isSuccess: Boolean) {
        listener.onReturnGetQuickEmvResult(isSuccess)
    }

    fun onSetSleepModeTime(isSuccess: Boolean) {
        listener.onSetSleepModeTime(isSuccess)
    }

    override fun onEncryptData(encryptedData: String?) {
        listener.onEncryptData(encryptedData)
    }

    fun onSetManagementKey(isSuccess: Boolean) {
        listener.onSetManagementKey(isSuccess)
    }

    /**
     * Mifare data strings are forwarded unchanged, both here and in writeMifareULData.
     */
    override fun transferMifareData(data: String?) {
        listener.transferMifareData(data)
    }

    override fun onUpdatePosFirmwareResult(updateResult: QPOSService.UpdateInformationResult?) {
        // This table is repeated verbatim in onRequestUpdateWorkKeyResult. Both are exhaustive, so
        // an added SDK constant breaks compilation in both places, and an Ono-side rename must be
        // made in both.
        val updateInformationResult = when (updateResult) {
            QPOSService.UpdateInformationResult.UPDATE_SUCCESS -> OnoQposUpdateInformationResult.UPDATE_SUCCESS
            QPOSService.UpdateInformationResult.UPDATE_FAIL -> OnoQposUpdateInformationResult.UPDATE_FAIL
            QPOSService.UpdateInformationResult.UPDATE_PACKET_VEFIRY_ERROR -> OnoQposUpdateInformationResult.UPDATE_PACKET_VEFIRY_ERROR
            QPOSService.UpdateInformationResult.UPDATE_PACKET_LEN_ERROR -> OnoQposUpdateInformationResult.UPDATE_PACKET_LEN_ERROR
            QPOSService.UpdateInformationResult.UPDATE_LOWPOWER -> OnoQposUpdateInformationResult.UPDATE_LOWPOWER
            QPOSService.UpdateInformationResult.UPDATING -> OnoQposUpdateInformationResult.UPDATING
            QPOSService.UpdateInformationResult.USB_RECONNECTING -> OnoQposUpdateInformationResult.USB_RECONNECTING
            null -> null
        }
        listener.onUpdatePosFirmwareResult(updateInformationResult)
    }

    override fun onReadBusinessCardResult(isSuccess: Boolean, cardData: String?) {
        listener.onReadBusinessCardResult(isSuccess, cardData)
    }

    override fun onReturnPowerOffNFCResult(isSuccess: Boolean) {
        listener.onReturnPowerOffNFCResult(isSuccess)
    }

    override fun onRequestCalculateMac(calculatedMac: String?) {
        listener.onRequestCalculateMac(calculatedMac)
    }

    override fun onDeviceFound(bluetoothDevice: BluetoothDevice?) {
        // The Android device is rebuilt as the Ono model. That model is written fully qualified
        // because android.bluetooth.BluetoothDevice already holds the simple name through the
        // import. Only address and name are copied, and a null SDK device gives null. On Android
        // 12 and later, reading name requires the BLUETOOTH_CONNECT permission; without it a
        // SecurityException is thrown.
        val device = bluetoothDevice?.let {
            com.melvavik.ono.common.bluetooth.models.BluetoothDevice(
                it.address,
                it.name
            )
        }
        listener.onDeviceFound(device)
    }

    fun onRequestFinalConfirm() {
        listener.onRequestFinalConfirm()
    }

    override fun onBluetoothBondTimeout() {
        listener.onBluetoothBondTimeout()
    }

    override fun onRequestNoQposDetectedUnbond() {
        listener.onRequestNoQposDetectedUnbond()
    }

    override fun onConfirmAmountResult(isConfirmed: Boolean) {
        listener.onConfirmAmountResult(isConfirmed)
    }

    override fun onReturniccCashBack(cashBackData: Hashtable<String, String>?) {
        // Cash-back data gets the same null-preserving snapshot as the other String tables.
        val infoMap: Map<String, String>? = cashBackData?.let { cashBackData.toMap() }
        listener.onReturniccCashBack(infoMap)
    }

    override fun writeMifareULData(data: String?) {
        listener.writeMifareULData(data)
    }

    override fun verifyMifareULData(data: Hashtable<String, String>?) {
        // The table is copied to a map before forwarding, unlike writeMifareULData just above,
        // whose String argument is passed as is.
        val infoMap: Map<String, String>? = data?.let { data.toMap() }
        listener.verifyMifareULData(infoMap)
    }

    /**
     * The check value list is the SDK's own List instance and is not copied.
     */
    override fun onGetKeyCheckValue(checkValues: List<String>?) {
        listener.onGetKeyCheckValue(checkValues)
    }

    override fun onReturnGetEMVListResult(emvList: String?) {
        listener.onReturnGetEMVListResult(emvList)
    }

    override fun getMifareReadData(data: Hashtable<String, String>?) {
        val infoMap: Map<String, String>? = data?.let { data.toMap() }
        listener.getMifareReadData(infoMap)
    }

    override fun onReturnGetPinResult(pinResult: Hashtable<String, String>?) {
        val infoMap: Map<String, String>? = pinResult?.let { pinResult.toMap() }
        listener.onReturnGetPinResult(infoMap)
    }

    override fun onUpdateMasterKeyResult(isSuccess: Boolean, resultData: Hashtable<String, String>?) {
        // The success flag and the result table are forwarded independently. No check here ties a
        // null table to a failed result or the reverse.
        val infoMap: Map<String, String>? = resultData?.let { resultData.toMap() }
        listener.onUpdateMasterKeyResult(isSuccess, infoMap)
    }

    override fun onCbcMacResult(mac: String?) {
        listener.onCbcMacResult(mac)
    }

    /**
     * The three values are forwarded in the same order and without conversion.
     */
    override fun onGetPosComm(mod: Int, amount: String?, posid: String?) {
        listener.onGetPosComm(mod, amount, posid)
    }

    override fun onFinishMifareCardResult(isSuccess: Boolean) {
        listener.onFinishMifareCardResult(isSuccess)
    }

    override fun onBluetoothBonded() {
        listener.onBluetoothBonded()
    }

    override fun onReadMifareCardResult(cardData: Hashtable<String, String>?) {
        val infoMap: Map<String, String>? = cardData?.let { cardData.toMap() }
        listener.onReadMifareCardResult(infoMap)
    }

    override fun onReturnPowerOffIccResult(isSuccess: Boolean) {
        listener.onReturnPowerOffIccResult(isSuccess)
    }

    override fun onBluetoothBondFailed() {
        listener.onBluetoothBondFailed()
    }

    fun onRequestIsServerConnected() {
        listener.onRequestIsServerConnected()
    }

    fun onBluetoothBoardStateResult(state: Boolean) {
        listener.onBluetoothBoardStateResult(state)
    }

    override fun onWriteMifareCardResult(isSuccess: Boolean) {
        listener.onWriteMifareCardResult(isSuccess)
    }

    /**
     * apduLength is forwarded alongside apdu with no check that it matches the string; the NFC
     * variant below behaves the same.
     */
    override fun onReturnApduResult(isSuccess: Boolean, apdu: String?, apduLength: Int) {
        listener.onReturnApduResult(isSuccess, apdu, apduLength)
    }

    override fun onReturnUpdateEMVRIDResult(isSuccess: Boolean) {
        listener.onReturnUpdateEMVRIDResult(isSuccess)
    }

    fun onQposKsnResult(ksnData: Hashtable<String, String>?) {
        // ?.toMap() has the same effect as the let blocks elsewhere: null stays null, and
        // otherwise a copied map is passed on.
        listener.onQposKsnResult(
            ksnData?.toMap()
        )
    }

    override fun onReturnNFCApduResult(isSuccess: Boolean, apdu: String?, apduLength: Int) {
        listener.onReturnNFCApduResult(isSuccess, apdu, apduLength)
    }

    override fun onWriteBusinessCardResult(isSuccess: Boolean) {
        listener.onWriteBusinessCardResult(isSuccess)
    }

    override fun onSetBuzzerTimeResult(status: Boolean) {
        listener.onSetBuzzerTimeResult(status)
    }

    override fun onGetCardNoResult(cardNo: String?) {
        listener.onGetCardNoResult(cardNo)
    }

    override fun onPinKey_TDES_Result(result: String?) {
        listener.onPinKey_TDES_Result(result)
    }

    override fun onBatchReadMifareCardResult(message: String?, cardData: Hashtable<String, List<String>>?) {
        // Batch read copies the same way as batch write: the outer map is new, but the inner lists
        // are shared with the SDK.
        val infoMap: Map<String, List<String>>? = cardData?.let { cardData.toMap() }
        listener.onBatchReadMifareCardResult(message, infoMap)
    }

    override fun onReturnRSAResult(result: String?) {
        listener.onReturnRSAResult(result)
    }

    override fun onReturnUpdateIPEKResult(isSuccess: Boolean) {
        listener.onReturnUpdateIPEKResult(isSuccess)
    }

    fun onWaitingforData(data: String?) {
        listener.onWaitingforData(data)
    }

    fun onQposDoGetTradeLogNum(tradeLogNum: String?) {
        listener.onQposDoGetTradeLogNum(tradeLogNum)
    }

    override fun onSetParamsResult(isSuccess: Boolean, params: Hashtable<String, Any>?) {
        // The values are typed Any, so toMap copies only references, and any mutable value objects
        // stay shared with the SDK.
        val infoMap: Map<String, Any>? = params?.let { params.toMap() }
        listener.onSetParamsResult(isSuccess, infoMap)
    }

    override fun onOperateMifareCardResult(result: Hashtable<String, String>?) {
        val infoMap: Map<String, String>? = result?.let { result.toMap() }
        listener.onOperateMifareCardResult(infoMap)
    }

    override fun getMifareFastReadData(data: Hashtable<String, String>?) {
        val infoMap: Map<String, String>? = data?.let { data.toMap() }
        listener.getMifareFastReadData(infoMap)
    }

    override fun onSearchMifareCardResult(cardData: Hashtable<String, String>?) {
        val infoMap: Map<String, String>? = cardData?.let { cardData.toMap() }
        listener.onSearchMifareCardResult(infoMap)
    }

    override fun onRequestDevice() {
        listener.onRequestDevice()
    }

    fun onRequestUpdateKey(key: String?) {
        listener.onRequestUpdateKey(key)
    }

    override fun onReturnCustomConfigResult(wasSuccessful: Boolean, result: String?) {
        listener.onReturnCustomConfigResult(wasSuccessful, result)
    }

    override fun getMifareCardVersion(versionData: Hashtable<String, String>?) {
        // Unlike the other Mifare table callbacks, the version table is passed as the original
        // Hashtable, with no copy.
        listener.getMifareCardVersion(versionData)
    }

    override fun onRequestSignatureResult(signature: ByteArray?) {
        // The signature is the same ByteArray the SDK supplied, so any write the listener makes
        // changes the SDK's array.
        listener.onRequestSignatureResult(signature)
    }

    override fun onRequestSetPin() {
        listener.onRequestSetPin()
    }

    override fun onBluetoothBonding() {
        listener.onBluetoothBonding()
    }

    fun onAddKey(isSuccess: Boolean) {
        listener.onAddKey(isSuccess)
    }

    fun onGetShutDownTime(shutDownTime: String?) {
        listener.onGetShutDownTime(shutDownTime)
    }

    override fun onQposDoSetRsaPublicKey(isSuccess: Boolean) {
        listener.onQposDoSetRsaPublicKey(isSuccess)
    }

    override fun onReturnBatchSendAPDUResult(apduResults: LinkedHashMap<Int, String>?) {
        // The LinkedHashMap is forwarded without a copy, so the listener sees its Int keys in
        // their insertion order.
        listener.onReturnBatchSendAPDUResult(apduResults)
    }

    override fun onReturnUpdateEMVResult(wasSuccessful: Boolean) {
        listener.onReturnUpdateEMVResult(wasSuccessful)
    }

    override fun onRequestDeviceScanFinished() {
        listener.onRequestDeviceScanFinished()
    }

    override fun onQposGenerateSessionKeysResult(sessionKeys: Hashtable<String, String>?) {
        // The session key table is copied with ?.toMap(), so a null table reaches the listener as
        // null.
        listener.onQposGenerateSessionKeysResult(sessionKeys?.toMap())
    }

    override fun onRequestUpdateWorkKeyResult(updateResult: QPOSService.UpdateInformationResult?) {
        // This is the same mapping as onUpdatePosFirmwareResult, for example UPDATE_LOWPOWER to
        // OnoQposUpdateInformationResult.UPDATE_LOWPOWER, and the two must be kept in step.
        val updateInformationResult = when (updateResult) {
            QPOSService.UpdateInformationResult.UPDATE_SUCCESS -> OnoQposUpdateInformationResult.UPDATE_SUCCESS
            QPOSService.UpdateInformationResult.UPDATE_FAIL -> OnoQposUpdateInformationResult.UPDATE_FAIL
            QPOSService.UpdateInformationResult.UPDATE_PACKET_VEFIRY_ERROR -> OnoQposUpdateInformationResult.UPDATE_PACKET_VEFIRY_ERROR
            QPOSService.UpdateInformationResult.UPDATE_PACKET_LEN_ERROR -> OnoQposUpdateInformationResult.UPDATE_PACKET_LEN_ERROR
            QPOSService.UpdateInformationResult.UPDATE_LOWPOWER -> OnoQposUpdateInformationResult.UPDATE_LOWPOWER
            QPOSService.UpdateInformationResult.UPDATING -> OnoQposUpdateInformationResult.UPDATING
            QPOSService.UpdateInformationResult.USB_RECONNECTING -> OnoQposUpdateInformationResult.USB_RECONNECTING
            null -> null
        }
        listener.onRequestUpdateWorkKeyResult(updateInformationResult)
    }

    fun onQposDoGetTradeLog(logData: String?, logInfo: String?) {
        listener.onQposDoGetTradeLog(logData, logInfo)
    }

    /**
     * The entry flag and the amount string go through unchanged. The amount is not parsed or
     * validated here.
     */
    override fun onGetInputAmountResult(isInputEntered: Boolean, inputAmount: String?) {
        listener.onGetInputAmountResult(isInputEntered, inputAmount)
    }

    override fun onGetBuzzerStatusResult(status: String?) {
        listener.onGetBuzzerStatusResult(status)
    }

    override fun onReturnDownloadRsaPublicKey(keyData: HashMap<String, String>?) {
        // The key data arrives as a HashMap rather than a Hashtable and is forwarded as is, not
        // through toMap.
        listener.onReturnDownloadRsaPublicKey(keyData)
    }

    override fun onGetDevicePubKey(key: String?) {
        listener.onGetDevicePubKey(key)
    }

    /**
     * The BLE PIN code result flag is relayed unchanged, like the other Boolean-only callbacks.
     */
    override fun onSetPosBlePinCode(isSuccess: Boolean) {
        listener.onSetPosBlePinCode(isSuccess)
    }

}
