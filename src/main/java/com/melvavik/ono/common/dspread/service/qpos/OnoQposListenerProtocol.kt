/*
 * Declares every callback a terminal listener receives, as abstract members of a Dispatcher built
 * from the dispatch function, through which terminal events can become Actions. The callbacks
 * cover connection and Bluetooth bonding, and trade and transaction results. They also cover
 * mid-trade requests for amount, time, EMV application, PIN, online processing and final
 * confirmation. The rest handle key and configuration outcomes, display events, and Mifare and
 * business-card operations. Most payloads are nullable maps, strings or enums, so each
 * implementation has to cope with a null result.
 */
package com.melvavik.ono.common.dspread.service.qpos

import com.melvavik.ono.common.bluetooth.models.BluetoothDevice
import com.melvavik.ono.common.dspread.service.qpos.enums.OnoQposDisplay
import com.melvavik.ono.common.dspread.service.qpos.enums.OnoQposDoTradeResult
import com.melvavik.ono.common.dspread.service.qpos.enums.OnoQposError
import com.melvavik.ono.common.dspread.service.qpos.enums.OnoQposTransactionResult
import com.melvavik.ono.common.dspread.service.qpos.enums.OnoQposUpdateInformationResult
import com.melvavik.ono.common.store.Action
import com.melvavik.ono.common.store.Dispatcher

/**
 * Every member is abstract, so a concrete listener must implement all of them, including the
 * Mifare and business-card ones.
 */
abstract class OnoQposListenerProtocol(dispatch: (Action) -> Unit) : Dispatcher(dispatch) {
    abstract fun onRequestDevice()
    abstract fun onError(error: OnoQposError?)
    /**
     * Both the read mode and the trade data can be null; DspreadConstants.TradeDataKeys names
     * trade-result keys such as serviceCode, pinBlock and maskedPAN.
     */
    abstract fun onDoTradeResult(cardReadMode: OnoQposDoTradeResult?, tradeData: Map<String, String>?)
    abstract fun onRequestQposConnected()
    abstract fun onQposKsnResult(ksnData: Map<String, String>?)
    abstract fun onQposIdResult(terminalData: Map<String, String>?)
    abstract fun onQposInfoResult(terminalInfo: Map<String, String>?)
    abstract fun transferMifareData(message: String?)
    abstract fun onUpdatePosFirmwareResult(updateInformationResult: OnoQposUpdateInformationResult?)
    /**
     * Two master-key outcomes exist: this one carries a result map, while
     * onReturnSetMasterKeyResult carries only a Boolean.
     */
    abstract fun onUpdateMasterKeyResult(success: Boolean, resultData: Map<String, String>?)
    /**
     * Buzzer setters report back separately here, in onSetBuzzerStatusResult and in
     * onSetBuzzerTimeResult, while onGetBuzzerStatusResult returns the status as a string.
     */
    abstract fun onSetBuzzerResult(success: Boolean)
    abstract fun onSetBuzzerStatusResult(status: Boolean)
    abstract fun onRequestQposDisconnected()
    abstract fun onRequestSetAmount()
    abstract fun onRequestTime()
    /**
     * authorizationTLV may be null; the package answers online processing with an ARPC string
     * through submitAPRC and sendOnlineProcessResult.
     */
    abstract fun onRequestOnlineProcess(authorizationTLV: String?)
    abstract fun onRequestBatchData(acceptedTLV: String?)
    abstract fun onRequestFinalConfirm()
    abstract fun onRequestTransactionLog(tlvData: String?)
    /**
     * The transaction result is an enum that may be null, so a missing outcome needs its own
     * branch.
     */
    abstract fun onRequestTransactionResult(transactionResult: OnoQposTransactionResult?)
    /**
     * Reports card presence as a plain Boolean, matching the isCardExist(timeout) request on the
     * terminal interfaces.
     */
    abstract fun onQposIsCardExist(exists: Boolean)
    abstract fun onQposDoSetRsaPublicKey(success: Boolean)
    abstract fun onQposDoTradeLog(success: Boolean)
    abstract fun onPinKey_TDES_Result(encPubKey: String?)
    abstract fun onGetSleepModeTime(time: String?)
    abstract fun onSetManagementKey(success: Boolean)
    abstract fun onVerifyMifareCardResult(success: Boolean)
    abstract fun onRequestWaitingUser()
    /**
     * Two no-terminal-detected callbacks exist, one with an Unbond suffix; both take no arguments.
     */
    abstract fun onRequestNoQposDetected()
    abstract fun onRequestNoQposDetectedUnbond()
    /**
     * The list is a nullable ArrayList; the choice goes back as an Int through selectEmvApp, or is
     * dropped through cancelSelectEmvApp.
     */
    abstract fun onRequestSelectEmvApp(emvApplicationsList: ArrayList<String>?)
    abstract fun onGetShutDownTime(time: String?)
    abstract fun onSetSleepModeTime(success: Boolean)
    abstract fun onGetPosComm(mod: Int, amount: String?, posid: String?)

    /**
     * A LinkedHashMap keeps insertion order, so iterating it yields results in the order entries
     * were added.
     */
    abstract fun onReturnBatchSendAPDUResult(batchAPDUResult: LinkedHashMap<Int, String>?)

    abstract fun onBluetoothBoardStateResult(isBoardConnected: Boolean)
    abstract fun onWriteMifareCardResult(success: Boolean)
    abstract fun onReadMifareCardResult(resultData: Map<String, String>?)

    abstract fun onFinishMifareCardResult(success: Boolean)
    /**
     * Values are typed Any, so reading them needs casts or type checks.
     */
    abstract fun onSetParamsResult(success: Boolean, resultData: Map<String, Any>?)
    abstract fun onCbcMacResult(result: String?)
    abstract fun onReadBusinessCardResult(success: Boolean, content: String?)
    abstract fun onWriteBusinessCardResult(success: Boolean)

    abstract fun onConfirmAmountResult(confirmed: Boolean)
    abstract fun onDeviceFound(device: BluetoothDevice?)

    abstract fun onGetCardNoResult(cardNo: String?)
    abstract fun onBluetoothBondTimeout()
    abstract fun onRequestSetPin()
    abstract fun onRequestDeviceScanFinished()
    /**
     * These Mifare callbacks, through writeMifareULData, lack the on prefix but are abstract
     * callbacks like the rest.
     */
    abstract fun getMifareCardVersion(retMap: Map<String, String>?)
    abstract fun getMifareFastReadData(retMap: Map<String, String>?)
    abstract fun verifyMifareULData(retMap: Map<String, String>?)
    abstract fun writeMifareULData(data: String?)
    abstract fun onRequestUpdateKey(keyIdentifier: String?)
    abstract fun onEncryptData(encryptedData: String?)

    abstract fun onWaitingforData(statusMessage: String?)
    abstract fun onBluetoothBonding()

    abstract fun onReturnUpdateEMVResult(wasSuccessful: Boolean)
    abstract fun onBluetoothBonded()
    abstract fun onBluetoothBondFailed()
    abstract fun onAddKey(isSuccess: Boolean)
    abstract fun onSearchMifareCardResult(resultData: Map<String, String>?)
    /**
     * Each message type maps to a list of strings rather than a single value.
     */
    abstract fun onBatchReadMifareCardResult(messageType: String?, tlvDataList: Map<String, List<String>>?)

    abstract fun onBatchWriteMifareCardResult(messageType: String?, cardUidLists: Map<String, List<String>>?)
    abstract fun onSetPosBlePinCode(success: Boolean)
    abstract fun onQposDoGetTradeLog(tlvLog: String?, ksn: String?)
    abstract fun onQposDoGetTradeLogNum(logNumber: String?)
    abstract fun onReturnSetMasterKeyResult(success: Boolean)
    abstract fun onLcdShowCustomDisplay(isMessageDisplayed: Boolean)
    abstract fun onOperateMifareCardResult(resultData: Map<String, String>?)
    abstract fun onReturnRSAResult(result: String?)
    abstract fun onGetInputAmountResult(isInputEntered: Boolean, inputAmount: String?)
    abstract fun onReturnReversalData(declinedTLV: String?)
    abstract fun onQposGenerateSessionKeysResult(sessionKeys: Map<String, String>?)
    /**
     * The signature comes as raw bytes, unlike the string payloads elsewhere.
     */
    abstract fun onRequestSignatureResult(signature: ByteArray?)
    abstract fun onRequestUpdateWorkKeyResult(result: OnoQposUpdateInformationResult?)
    abstract fun onRequestCalculateMac(macData: String?)
    abstract fun onRequestDisplay(display: OnoQposDisplay?)
    abstract fun onReturniccCashBack(cashBackData: Map<String, String>?)
    abstract fun onReturnSetSleepTimeResult(success: Boolean)
    abstract fun onReturnPowerOffIccResult(success: Boolean)
    abstract fun onGetDevicePubKey(key: String?)
    abstract fun onRequestIsServerConnected()
    /**
     * The response length comes as a separate Int next to the response string.
     */
    abstract fun onReturnNFCApduResult(isSuccess: Boolean, apduResponse: String?, apduResponseLength: Int)

    /**
     * The IPEK update reports only success or failure, with no error detail.
     */
    abstract fun onReturnUpdateIPEKResult(result: Boolean)
    abstract fun onReturnPowerOnNFCResult(success: Boolean, result: String?, uuid: String?, length: Int)

    abstract fun onReturnPowerOffNFCResult(success: Boolean)

    abstract fun onReturnPowerOnIccResult(success: Boolean, ksn: String?, atr: String?, atrLength: Int)

    abstract fun getMifareReadData(retMap: Map<String, String>?)

    abstract fun onReturnCustomConfigResult(wasSuccessful: Boolean, result: String?)

    /**
     * Typed as a mutable HashMap rather than Map.
     */
    abstract fun onReturnDownloadRsaPublicKey(keyData: HashMap<String, String>?)

    /**
     * Check values come as a nullable list of strings.
     */
    abstract fun onGetKeyCheckValue(checkValue: List<String>?)

    abstract fun onReturnUpdateEMVRIDResult(success: Boolean)
    abstract fun onSetBuzzerTimeResult(status: Boolean)

    abstract fun onGetBuzzerStatusResult(status: String?)

    abstract fun onReturnGetEMVListResult(emvList: String?)
    abstract fun onReturnApduResult(isSuccess: Boolean, apduResponse: String?, apduResponseLength: Int)
    abstract fun onEmvICCExceptionData(iccExceptionTlv: String?)
    abstract fun onReturnGetQuickEmvResult(success: Boolean)

    /**
     * PIN results arrive as a string map; TradeDataKeys holds PIN_BLOCK and PIN_KSN key names.
     */
    abstract fun onReturnGetPinResult(pinData: Map<String, String>?)

    abstract fun onTradeCancelled()
}
