/*
 * Turns callbacks from the QPOS terminal SDK into store actions and releases the terminal command
 * queue entry that each reply answers. Most active handlers log the callback, clear the queued
 * command or commands it completes, and dispatch one action. Several first read the command the
 * queue reports as busy, and use it to choose between actions or to drop a callback. TLV strings
 * and card or key data are wrapped in SensitiveString or SensitiveMap before they are logged or
 * dispatched. A few handlers defer their work through OnoSDK.timerFactory, and handlers that only
 * log leave the queue as it is.
 */
package com.melvavik.ono.common.dspread.service.qpos

import com.melvavik.ono.common.models.unaryMinus
import com.melvavik.ono.common.modules.transaction.models.RKIError
import com.melvavik.ono.common.OnoSDK
import com.melvavik.ono.common.bluetooth.models.BluetoothDevice
import com.melvavik.ono.common.dspread.OnoDspreadUtils
import com.melvavik.ono.common.dspread.service.qpos.enums.OnoQposDisplay
import com.melvavik.ono.common.dspread.service.qpos.enums.OnoQposDoTradeResult
import com.melvavik.ono.common.dspread.service.qpos.enums.OnoQposError
import com.melvavik.ono.common.dspread.service.qpos.enums.OnoQposTransactionResult
import com.melvavik.ono.common.dspread.service.qpos.enums.OnoQposUpdateInformationResult
import com.melvavik.ono.common.dspread.store.DspreadActions
import com.melvavik.ono.common.logging.Logger
import com.melvavik.ono.common.models.SensitiveMap
import com.melvavik.ono.common.models.SensitiveString
import com.melvavik.ono.common.models.unaryMinus
import com.melvavik.ono.common.modules.terminal.TerminalActions
import com.melvavik.ono.common.modules.terminal.enums.Manufacturer
import com.melvavik.ono.common.modules.tlv.TLV_TAGS
import com.melvavik.ono.common.modules.transaction.TransactionActions
import com.melvavik.ono.common.modules.transaction.enums.PresentationMode
import com.melvavik.ono.common.modules.transaction.models.TerminalError
import com.melvavik.ono.common.queue.TerminalCommandQueue
import com.melvavik.ono.common.store.Action
import com.melvavik.ono.common.utils.Messages
import com.melvavik.ono.common.utils.PlatformType
import com.melvavik.ono.common.utils.platform

/**
 * dispatch comes in through the constructor and is handed to OnoQposListenerProtocol, and every
 * handler reports through it. Apart from the queue reference the listener keeps no state, so the
 * action a reply is matched to depends only on what the queue reports as busy when the callback
 * runs.
 */
class OnoQposListener(dispatch: (Action) -> Unit) : OnoQposListenerProtocol(dispatch) {
    val TAG = "OnoSDK> Dspread>QPOSListener>"
    /**
     * Assigned after construction. While it is null, every queue call below short-circuits:
     * nothing is cleared and getCurrentlyBusyAction yields null, but the dispatches still happen.
     * For example, onTradeCancelled then reports a CANCEL result, and onError sends QposError with
     * a null action.
     */
    var qposCommandQueue: TerminalCommandQueue<IQposSDKService, QposCommandType>? = null

    override fun onRequestNoQposDetected() {
        Logger.i(TAG, "onRequestNoQposDetected")
        // CONNECT_TERMINAL is cleared before the error action goes out, and the error is tagged
        // with that same command type.
        qposCommandQueue?.clearIfAction(QposCommandType.CONNECT_TERMINAL)
        dispatch(DspreadActions.QposError(Messages.Error.NO_QPOS_DETECTED, QposCommandType.CONNECT_TERMINAL))
    }

    override fun onQposInfoResult(terminalInfo: Map<String, String>?) {
        // The body runs from a timer started with 100, so the busy action is read when the timer
        // fires, not when the callback arrived.
        OnoSDK.timerFactory().startTimer(100) {
            Logger.i(TAG, "onTerminalInfoResult: $terminalInfo")
            // Read before the clear below, so the branch can still tell which command asked.
            // GET_TERMINAL_INFO leads to QposInfoRetrieved; GET_TERMINAL_STATUS, any other action
            // or a null queue leads to QposTerminalInfoRetrieved.
            val currentlyBusyAction = qposCommandQueue?.getCurrentlyBusyAction()
            qposCommandQueue?.clearIfOneOfActions(setOf(QposCommandType.GET_TERMINAL_STATUS, QposCommandType.GET_TERMINAL_INFO))
            if (terminalInfo != null) {
                // The SDK version is taken from the service without queueing a command, and it is
                // null when no queue is set.
                val sdkVersion = qposCommandQueue?.performNonBlockingActionOnService()?.sdkVersion
                if (currentlyBusyAction == QposCommandType.GET_TERMINAL_INFO) {
                    dispatch(DspreadActions.QposInfoRetrieved(terminalInfo, sdkVersion))
                } else {
                    dispatch(DspreadActions.QposTerminalInfoRetrieved(terminalInfo, sdkVersion))
                }
            } else {
                // A null map is reported against GET_TERMINAL_INFO whichever of the two commands
                // was busy.
                dispatch(DspreadActions.QposError("Terminal returned bad response", QposCommandType.GET_TERMINAL_INFO))
            }
        }
    }

    override fun onQposIdResult(terminalData: Map<String, String>?) {
        OnoSDK.timerFactory().startTimer(100) {
            Logger.i(TAG, "onQposIdResult: $terminalData")
            qposCommandQueue?.clearIfAction(QposCommandType.GET_QPOS_ID)
            // Only null counts as failure; any non-null map, even an empty one, is dispatched as
            // retrieved.
            if (terminalData != null) {
                dispatch(DspreadActions.QposIdRetrieved(terminalData))
            } else {
                dispatch(DspreadActions.QposError("Couldn't fetch terminalID", QposCommandType.GET_QPOS_ID))
            }
        }
    }

    override fun onReturnGetEMVListResult(data: String?) {
        // The queue entry is released first, and the version action is dispatched afterwards in
        // every case, even when nothing could be read.
        qposCommandQueue?.clearIfAction(QposCommandType.RETRIEVE_EMV_CONFIG)
        // A null payload is searched as an empty string, and the last argument is true only on
        // iOS. If the decoder service is null or returns null, the version sent below is an empty
        // string.
        val version = OnoSDK.tlvDecoderService?.extractHexStringFromTLV(data
                ?: "", "9F1C",
                platform == PlatformType.IOS
        ) // tag 0x9F1C holds the EMV config version
        dispatch(TerminalActions.EMVConfigVersionRetrieved(version ?: "", Manufacturer.DSPREAD))
    }


    override fun onReturnSetSleepTimeResult(success: Boolean) {
        // The success flag is not consulted: SET_SHUTDOWN_TIME is cleared and ShutdownTimeSet is
        // dispatched in every case, after the 100 timer.
        OnoSDK.timerFactory().startTimer(100) {
            Logger.i(TAG, "OnReturnSetSleepTimeResult: Terminal initialized now update shared prefs")
            qposCommandQueue?.clearIfAction(QposCommandType.SET_SHUTDOWN_TIME)
            dispatch(DspreadActions.ShutdownTimeSet())
        }
    }

    override fun onReturnGetQuickEmvResult(success: Boolean) {
        Logger.i(TAG, "onReturnGetQuickEmvResult NOT_IMPLEMENTED")
    }

    override fun onReturnCustomConfigResult(wasSuccessful: Boolean, result: String?) {
        Logger.i(TAG, "onReturnCustomConfigResult $wasSuccessful, $result")
        // Both the flag and the terminal's result text go to UpdateFinished, and UPDATE_EMV_CONFIG
        // is cleared whichever way it went.
        qposCommandQueue?.clearIfAction(QposCommandType.UPDATE_EMV_CONFIG)
        dispatch(DspreadActions.UpdateFinished(wasSuccessful, result))
    }

    override fun onReturnBatchSendAPDUResult(data: LinkedHashMap<Int, String>?) {
        Logger.i(TAG, "onReturnBatchSendAPDUResult NOT_IMPLEMENTED")
    }


    override fun onQposKsnResult(data: Map<String, String>?) {
        Logger.i(TAG, "onQposKsnResult NOT_IMPLEMENTED")

    }

    override fun onQposIsCardExist(isCardStillInserted: Boolean) {
        Logger.i(TAG, "onQposIsCardExist: isCardStillInserted = $isCardStillInserted")
        // The flag is forwarded unchanged once CHECK_IF_CARD_EXISTS is released.
        qposCommandQueue?.clearIfAction(QposCommandType.CHECK_IF_CARD_EXISTS)
        dispatch(DspreadActions.CardStillExists(isCardStillInserted))
    }

    override fun onRequestTime() {
        Logger.i(TAG, "onRequestTime")
        // This callback is where DO_EMV_APP is released from the queue, and RequestTime carries no
        // payload.
        qposCommandQueue?.clearIfAction(QposCommandType.DO_EMV_APP)
        dispatch(DspreadActions.RequestTime())
    }

    override fun onQposGenerateSessionKeysResult(data: Map<String, String>?) {
        Logger.i(TAG, "onQposGenerateSessionKeysResult NOT_IMPLEMENTED")

    }

    override fun onGetKeyCheckValue(values: List<String>?) {
        Logger.i(TAG, "onGetKeyCheckValue")

        // The terminal returns KSNs and key check values at fixed positions in the list
        val keySerialNumberMap = SensitiveMap(if (values == null) {
            emptyMap()
        } else {
            mapOf(
                    "trkKsn" to values[9],
                    "emvKsn" to values[10],
                    "pinKsn" to values[11]
            )
        })

        // For a twelve-entry list v0..v11: currentTmkKcv = v0, currentSredKcv = v6 and
        // currentPinKcv = v8, while v1–v5 and v7 are not read. Unlike the KSNs, this map is not
        // wrapped in SensitiveMap.
        val keyCheckValues = if (values == null) {
            emptyMap()
        } else {
            mapOf(
                    "currentTmkKcv" to values[0],
                    "currentPinKcv" to values[8],
                    "currentSredKcv" to values[6]
            )
        }

        // GET_KCV is cleared before either dispatch, and the KSNs go out before the check values.
        qposCommandQueue?.clearIfAction(QposCommandType.GET_KCV)
        dispatch(DspreadActions.GotKeySerialNumbers(keySerialNumberMap))
        dispatch(TerminalActions.GotKeyCheckValues(keyCheckValues))
    }

    override fun onSetBuzzerTimeResult(status: Boolean) {
        Logger.i(TAG, "onSetBuzzerTimeResult $status")
    }

    override fun onOperateMifareCardResult(data: Map<String, String>?) {
        Logger.i(TAG, "onOperateMifareCardResult NOT_IMPLEMENTED")

    }

    override fun onCbcMacResult(data: String?) {
        Logger.i(TAG, "onCbcMacResult NOT_IMPLEMENTED")

    }

    override fun onGetSleepModeTime(data: String?) {
        Logger.i(TAG, "onGetSleepModeTime NOT_IMPLEMENTED")

    }

    override fun onEncryptData(data: String?) {
        Logger.i(TAG, "onEncryptData NOT_IMPLEMENTED")

    }

    override fun writeMifareULData(data: String?) {
        Logger.i(TAG, "writeMifareULData NOT_IMPLEMENTED")

    }

    override fun verifyMifareULData(data: Map<String, String>?) {
        Logger.i(TAG, "verifyMifareULData NOT_IMPLEMENTED")
    }

    override fun onBluetoothBondFailed() {
        Logger.i(TAG, "onBluetoothBondFailed NOT_IMPLEMENTED")

    }

    override fun onDeviceFound(device: BluetoothDevice?) {
        Logger.i(TAG, "onDeviceFound NOT_IMPLEMENTED")

    }

    override fun onRequestQposConnected() {
        // This method is called when a dspread terminal is connected to the App
        OnoSDK.timerFactory().startTimer(100) {
            Logger.i(TAG, "OnRequestQposConnected: Initializing terminal")
            // CONNECT_TERMINAL is cleared on this success path after the 100 timer, and also in
            // onRequestNoQposDetected, so whichever of the two callbacks arrives releases it.
            qposCommandQueue?.clearIfAction(QposCommandType.CONNECT_TERMINAL)
            dispatch(DspreadActions.ConnectionInitialized())
        }
    }

    override fun getMifareCardVersion(data: Map<String, String>?) {
        Logger.i(TAG, "getMifareCardVersion NOT_IMPLEMENTED")

    }

    override fun onTradeCancelled() {
        Logger.d(TAG, "onTradeCancelled")
        // Whatever command is busy is cleared, not only trade commands. A cancel that arrives
        // while QUICK_RESET is busy is taken as the reset finishing and yields QuickResetComplete.
        // Any other busy action, or none, yields a CANCEL transaction result.
        val currentlyBusyAction = qposCommandQueue?.getCurrentlyBusyAction()
        currentlyBusyAction?.let {
            this@OnoQposListener.qposCommandQueue?.clearIfAction(it)
        }
        if (currentlyBusyAction == QposCommandType.QUICK_RESET) {
            dispatch(DspreadActions.QuickResetComplete())
        } else {
            dispatch(DspreadActions.QposTransactionResult(OnoQposTransactionResult.CANCEL))
        }
    }

    override fun onReturnPowerOnIccResult(success: Boolean, respInfo: String?, rspCode: String?, cardType: Int) {
        Logger.i(TAG, "onReturnPowerOnIccResult NOT_IMPLEMENTED")


    }

    override fun onPinKey_TDES_Result(data: String?) {
        Logger.i(TAG, "onPinKey_TDES_Result NOT_IMPLEMENTED")

    }

    override fun onReturnDownloadRsaPublicKey(data: HashMap<String, String>?) {
        Logger.i(TAG, "onReturnDownloadRsaPublicKey NOT_IMPLEMENTED")

    }

    override fun onRequestTransactionLog(tlv: String?) {
        Logger.i(TAG, "onRequestTransactionLog NOT_IMPLEMENTED")

    }

    override fun getMifareFastReadData(data: Map<String, String>?) {
        Logger.i(TAG, "getMifareFastReadData NOT_IMPLEMENTED")

    }

    override fun onRequestFinalConfirm() {
        Logger.i(TAG, "onRequestFinalConfirm NOT_IMPLEMENTED")

    }

    override fun onReturnReversalData(tlv: String?) {
        // A reversal TLV is sent as FinalizationTLV with the flag true, and onRequestBatchData
        // sends the same action with false, so the flag is what tells the two paths apart. Neither
        // path touches the queue.
        if (tlv != null) {
            // From here on the raw string is handled only through SensitiveString, both in the log
            // line and in the action.
            val sTLV = SensitiveString(tlv)
            Logger.i(TAG, "onReturnReversalData: finalizationTLV = $sTLV")
            dispatch(DspreadActions.FinalizationTLV(sTLV, true))
        } else {
            // A null TLV becomes a transaction error instead of a finalization.
            dispatch(TransactionActions.TransactionErrorOccurred(TerminalError.DidNotReceiveTLV(-"We did not receive a finalizationTLV from the QPOS", null), Manufacturer.DSPREAD))
        }
    }

    override fun onVerifyMifareCardResult(result: Boolean) {
        Logger.i(TAG, "onVerifyMifareCardResult NOT_IMPLEMENTED")

    }

    override fun onQposDoSetRsaPublicKey(status: Boolean) {
        Logger.i(TAG, "onQposDoSetRsaPublicKey NOT_IMPLEMENTED")

    }

    override fun onReturnPowerOnNFCResult(success: Boolean, cardNo: String?, cardType: String?, atrLen: Int) {
        Logger.i(TAG, "onReturnPowerOnNFCResult NOT_IMPLEMENTED")

    }

    override fun onError(error: OnoQposError?) {
        // Captured once, before any clearing, and used both for the scheduled clear and for the
        // decision below. That way all of them refer to the command that was busy when the error
        // arrived.
        val queueAction = qposCommandQueue?.getCurrentlyBusyAction()
        // The clear is scheduled on a timer started with 500 rather than done inline, while the
        // dispatch below is issued within this call.
        OnoSDK.timerFactory().startTimer(500) {
            if (queueAction != null) {
                qposCommandQueue?.clearIfAction(queueAction)
            }
        }

        // An error named DEVICE_RESET while QUICK_RESET is busy is treated as the reset
        // completing. That error during any other command, or any other error during QUICK_RESET,
        // goes out as QposError, and a null error puts a null name in that action.
        if (queueAction == QposCommandType.QUICK_RESET && error?.name == QposConstants.DEVICE_RESET) {
            dispatch(DspreadActions.QuickResetComplete())
        } else {
            Logger.e(TAG, "onError: Error = $error, currentlyBusyAction = $queueAction")
            dispatch(DspreadActions.QposError(error?.name, queueAction))
        }
    }

    override fun onGetPosComm(mod: Int, amountInCents: String?, posId: String?) {
        Logger.w(TAG, "onGetPosComm: mod $mod, amountInCents $amountInCents, posid $posId")
        // This callback releases CANCEL_TRADE, and its mod, amount and posId arguments are only
        // logged.
        qposCommandQueue?.clearIfAction(QposCommandType.CANCEL_TRADE)
        dispatch(DspreadActions.GotQposComm())
    }

    override fun onRequestDisplay(displayMsg: OnoQposDisplay?) {
        Logger.i(TAG, "onRequestDisplay: Display = $displayMsg")
        // displayMsg may be null; null falls through to the else branch and is only logged.
        when (displayMsg) {
            OnoQposDisplay.INPUT_OFFLINE_PIN_ONLY, OnoQposDisplay.INPUT_PIN_ING, OnoQposDisplay.INPUT_LAST_OFFLINE_PIN -> {
                // Any of the three PIN prompts releases the time request or the app selection,
                // whichever the queue holds. EnterPin is true only for INPUT_LAST_OFFLINE_PIN, so
                // INPUT_OFFLINE_PIN_ONLY and INPUT_PIN_ING send false.
                qposCommandQueue?.clearIfOneOfActions(setOf(QposCommandType.GET_TERMINAL_TIME, QposCommandType.EMV_APP_SELECTED))
                dispatch(DspreadActions.EnterPin(displayMsg == OnoQposDisplay.INPUT_LAST_OFFLINE_PIN))
            }

            OnoQposDisplay.REMOVE_CARD -> {
                // REMOVE_CARD only releases SUBMIT_ARPC, and nothing is dispatched for it.
                qposCommandQueue?.clearIfAction(QposCommandType.SUBMIT_ARPC)
            }

            OnoQposDisplay.PROCESSING -> {
                dispatch(DspreadActions.TransactionProcessing())
            }

            // Listed so that this message is neither dispatched nor logged as unknown by the else
            // branch.
            OnoQposDisplay.TRANSACTION_TERMINATED -> {
            }

            OnoQposDisplay.MAG_TO_ICC_TRADE -> {
                dispatch(TransactionActions.ChipCardSwiped())
            }

            else -> {
                Logger.i(TAG, "Unknown onRequestDisplay received for $displayMsg")
            }
        }
    }

    override fun onBatchReadMifareCardResult(uidMsg: String?, cardDatamap: Map<String, List<String>>?) {
        Logger.i(TAG, "onBatchReadMifareCardResult NOT_IMPLEMENTED")

    }

    override fun onQposDoTradeLog(success: Boolean) {
        Logger.i(TAG, "onQposDoTradeLog NOT_IMPLEMENTED")

    }

    override fun onWriteBusinessCardResult(isSuccess: Boolean) {
        Logger.i(TAG, "onWriteBusinessCardResult NOT_IMPLEMENTED")

    }

    override fun onWaitingforData(data: String?) {
        Logger.i(TAG, "onWaitingforData NOT_IMPLEMENTED")

    }

    override fun onRequestDeviceScanFinished() {
        Logger.i(TAG, "OnRequestDeviceScanFinished: Bluetooth search has ended")
    }

    override fun onRequestSetPin() {
        Logger.i(TAG, "onRequestSetPin NOT_IMPLEMENTED")

    }

    override fun onRequestUpdateKey(value: String?) {
        Logger.i(TAG, "onRequestUpdateKey NOT_IMPLEMENTED")

    }

    override fun onReturnNFCApduResult(isSuccess: Boolean, returnApdu: String?, approduLen: Int) {
        Logger.i(TAG, "onReturnNFCApduResult NOT_IMPLEMENTED")

    }

    override fun onReturnApduResult(isSuccess: Boolean, returnApdu: String?, approduLen: Int) {
        Logger.i(TAG, "onReturnApduResult NOT_IMPLEMENTED")

    }

    override fun onSetManagementKey(success: Boolean) {
        Logger.i(TAG, "onSetManagementKey NOT_IMPLEMENTED")

    }

    override fun onBluetoothBondTimeout() {
        Logger.i(TAG, "onBluetoothBondTimeout NOT_IMPLEMENTED")

    }

    override fun onRequestNoQposDetectedUnbond() {
        Logger.i(TAG, "onRequestNoQposDetectedUnbond NOT_IMPLEMENTED")
    }

    override fun onRequestDevice() {
        Logger.i(TAG, "onRequestDevice NOT_IMPLEMENTED")

    }

    override fun onReturniccCashBack(result: Map<String, String>?) {
        Logger.i(TAG, "onReturniccCashBack NOT_IMPLEMENTED")

    }

    override fun onBatchWriteMifareCardResult(type: String?, datamap: Map<String, List<String>>?) {
        Logger.i(TAG, "onBatchWriteMifareCardResult NOT_IMPLEMENTED")

    }

    override fun onRequestTransactionResult(transactionResult: OnoQposTransactionResult?) {
        Logger.i(TAG, "onRequestTransactionResult: TransactionResult = $transactionResult")
        // TERMINATED is dropped while CANCEL_EMV_APP_SELECTION is busy: nothing is dispatched and
        // the queue is left as it is. In every other case, including a null result, the value is
        // forwarded unchanged.
        if (transactionResult == OnoQposTransactionResult.TERMINATED) {
            if (qposCommandQueue?.getCurrentlyBusyAction() == QposCommandType.CANCEL_EMV_APP_SELECTION) {
                return
            }
        }
        dispatch(DspreadActions.QposTransactionResult(transactionResult))
    }

    override fun onUpdateMasterKeyResult(success: Boolean, resultData: Map<String, String>?) {
        Logger.i(TAG, "onUpdateMasterKeyResult NOT_IMPLEMENTED")

    }

    override fun onReturnGetPinResult(result: Map<String, String>?) {
        // REQUEST_PIN is released first. The result map is copied into a new HashMap inside
        // SensitiveMap, and a null result gives null data.
        qposCommandQueue?.clearIfAction(QposCommandType.REQUEST_PIN)
        val data = result?.let { SensitiveMap(hashMapOf(*it.toList().toTypedArray())) }
        Logger.i(TAG, "onReturnGetPinResult: TradeData = $data")
        // The presentation mode is always SWIPE here, whatever card produced the PIN result.
        dispatch(DspreadActions.CardPresented(PresentationMode.SWIPE, data))
    }

    override fun onSetSleepModeTime(success: Boolean) {
        Logger.i(TAG, "onSetSleepModeTime NOT_IMPLEMENTED")

    }

    override fun onBluetoothBoardStateResult(isBoardConnected: Boolean) {
        Logger.i(TAG, "onBluetoothBoardStateResult NOT_IMPLEMENTED")

    }

    override fun onReadBusinessCardResult(isSuccess: Boolean, businessCardMsg: String?) {
        Logger.i(TAG, "onReadBusinessCardResult NOT_IMPLEMENTED")

    }

    override fun onGetShutDownTime(time: String?) {
        Logger.i(TAG, "onGetShutDownTime NOT_IMPLEMENTED")

    }

    override fun onBluetoothBonding() {
        Logger.i(TAG, "onBluetoothBonding NOT_IMPLEMENTED")

    }

    override fun onAddKey(isSuccess: Boolean) {
        Logger.i(TAG, "onAddKey NOT_IMPLEMENTED")

    }

    override fun onReturnUpdateIPEKResult(success: Boolean) {
        Logger.i(TAG, "onReturnUpdateIPEKResult $success", component = Logger.Component.RKI_COMPONENT)
        // The key-injection handlers form a chain. A successful master key dispatches UpdateIPEK,
        // and a successful IPEK update dispatches KeyInjectionSuccessful. Either failure becomes
        // RkiFailed with RKIError.Unknown, and neither callback clears anything in the queue.
        if (success) {
            dispatch(DspreadActions.KeyInjectionSuccessful())
        } else {
            dispatch(TerminalActions.RkiFailed(RKIError.Unknown(-"Error injecting keys: IPEK update failed", null)))
        }
    }

    override fun onFinishMifareCardResult(success: Boolean) {
        Logger.i(TAG, "onFinishMifareCardResult NOT_IMPLEMENTED")

    }

    override fun transferMifareData(message: String?) {
        Logger.i(TAG, "transferMifareData NOT_IMPLEMENTED")

    }

    override fun onReturnSetMasterKeyResult(success: Boolean) {
        Logger.i(TAG, "onReturnSetMasterKeyResult $success", component = Logger.Component.RKI_COMPONENT)
        // Success moves on by dispatching UpdateIPEK with a null argument, and failure ends the
        // chain with RkiFailed.
        if (success) {
            dispatch(DspreadActions.UpdateIPEK(null))
        } else {
            dispatch(TerminalActions.RkiFailed(RKIError.Unknown(-"Error injecting keys: Failed to set the MasterKey", null)))
        }
    }

    override fun onRequestWaitingUser() {
        Logger.i(TAG, "onRequestWaitingUser")
        val currentlyBusyAction = qposCommandQueue?.getCurrentlyBusyAction()
        // Only a wait for the user that arrives while SET_TRADE_AMOUNT is busy clears that command
        // and dispatches AwaitingCard. At any other time the callback only logs.
        if (currentlyBusyAction == QposCommandType.SET_TRADE_AMOUNT) {
            qposCommandQueue?.clearIfAction(QposCommandType.SET_TRADE_AMOUNT)
            dispatch(DspreadActions.AwaitingCard())
        }
    }

    override fun onBluetoothBonded() {
        Logger.i(TAG, "onBluetoothBonded NOT_IMPLEMENTED")

    }

    override fun onRequestIsServerConnected() {
        Logger.i(TAG, "onRequestIsServerConnected NOT_IMPLEMENTED")

    }

    override fun onReturnPowerOffNFCResult(isSuccess: Boolean) {
        Logger.i(TAG, "onReturnPowerOffNFCResult NOT_IMPLEMENTED")

    }

    override fun getMifareReadData(cardData: Map<String, String>?) {
        Logger.i(TAG, "getMifareReadData NOT_IMPLEMENTED")

    }

    override fun onGetCardNoResult(cardNo: String?) {
        Logger.i(TAG, "onGetCardNoResult NOT_IMPLEMENTED")

    }

    override fun onQposDoGetTradeLogNum(result: String?) {
        Logger.i(TAG, "onQposDoGetTradeLogNum NOT_IMPLEMENTED")

    }

    override fun onQposDoGetTradeLog(tlvLog: String?, ksn: String?) {
        Logger.i(TAG, "onQposDoGetTradeLog NOT_IMPLEMENTED")
    }

    override fun onSetBuzzerResult(success: Boolean) {
        Logger.i(TAG, "onSetBuzzerResult NOT_IMPLEMENTED")

    }

    override fun onRequestCalculateMac(calMac: String?) {
        Logger.i(TAG, "onRequestCalculateMac NOT_IMPLEMENTED")

    }

    override fun onSearchMifareCardResult(cardData: Map<String, String>?) {
        Logger.i(TAG, "onSearchMifareCardResult NOT_IMPLEMENTED")

    }

    override fun onConfirmAmountResult(isConfirmed: Boolean) {
        Logger.i(TAG, "onConfirmAmountResult NOT_IMPLEMENTED")

    }

    override fun onReturnRSAResult(rsa: String?) {
        Logger.i(TAG, "onReturnRSAResult NOT_IMPLEMENTED")

    }

    override fun onGetDevicePubKey(value: String?) {
        Logger.i(TAG, "onGetDevicePubKey NOT_IMPLEMENTED: $value")

    }

    override fun onRequestSignatureResult(signature: ByteArray?) {
        Logger.i(TAG, "onRequestSignatureResult NOT_IMPLEMENTED")

    }

    override fun onRequestSelectEmvApp(emvApplicationsList: ArrayList<String>?) {
        Logger.i(TAG, "onRequestSelectEmvApp $emvApplicationsList")
        // The same pair is released here as for the PIN prompts in onRequestDisplay. The
        // application list, which may be null, is forwarded unchanged.
        qposCommandQueue?.clearIfOneOfActions(setOf(
                QposCommandType.GET_TERMINAL_TIME,
                QposCommandType.EMV_APP_SELECTED)
        )
        dispatch(DspreadActions.RequestEMVApplication(emvApplicationsList))
    }

    override fun onRequestSetAmount() {
        Logger.i(TAG, "onRequestSetAmount")
        // Asking for an amount is what releases DO_TRADE, and SetAmountRequested carries no data.
        qposCommandQueue?.clearIfAction(QposCommandType.DO_TRADE)
        dispatch(DspreadActions.SetAmountRequested())
    }

    override fun onReturnUpdateEMVResult(wasSuccessful: Boolean) {
        Logger.i(TAG, "onReturnUpdateEMVResult: $wasSuccessful")
    }

    override fun onReturnPowerOffIccResult(success: Boolean) {
        Logger.i(TAG, "onReturnPowerOffIccResult NOT_IMPLEMENTED")

    }

    override fun onSetParamsResult(success: Boolean, resultData: Map<String, Any>?) {
        Logger.i(TAG, "onSetParamsResult NOT_IMPLEMENTED")

    }

    override fun onUpdatePosFirmwareResult(updateInformationResult: OnoQposUpdateInformationResult?) {
        Logger.i(TAG, "onUpdatePosFirmwareResult NOT_IMPLEMENTED")

    }

    override fun onRequestUpdateWorkKeyResult(result: OnoQposUpdateInformationResult?) {
        Logger.i(TAG, "onRequestUpdateWorkKeyResult NOT_IMPLEMENTED")
    }

    override fun onGetInputAmountResult(success: Boolean, amount: String?) {
        Logger.i(TAG, "onGetInputAmountResult: isInputEntered = $success, inputAmount = $amount")
    }

    override fun onRequestBatchData(tlv: String?) {
        // Same shape as onReturnReversalData but with the flag false. The null branch's message
        // names this callback.
        if (tlv != null) {
            val sTLV = SensitiveString(tlv)
            Logger.i(TAG, "onRequestBatchData acceptedTLV = $sTLV")
            dispatch(DspreadActions.FinalizationTLV(sTLV, false))
        } else {
            dispatch(TransactionActions.TransactionErrorOccurred(TerminalError.DidNotReceiveTLV(-"We did not receive a acceptedTLV from the QPOS onRequestBatchData", null), Manufacturer.DSPREAD))
        }
    }


    override fun onReturnUpdateEMVRIDResult(success: Boolean) {
        Logger.i(TAG, "onReturnUpdateEMVRIDResult NOT_IMPLEMENTED")

    }

    override fun onLcdShowCustomDisplay(isDisplaying: Boolean) {
        Logger.i(TAG, "onLcdShowCustomDisplay message displayed = $isDisplaying")
        // Forwarded without touching the queue.
        dispatch(DspreadActions.MessageShown(isDisplaying))
    }

    override fun onWriteMifareCardResult(success: Boolean) {
        Logger.i(TAG, "onWriteMifareCardResult NOT_IMPLEMENTED")
    }

    override fun onReadMifareCardResult(cardData: Map<String, String>?) {
        Logger.i(TAG, "onReadMifareCardResult NOT_IMPLEMENTED")
    }

    override fun onRequestQposDisconnected() {
        Logger.i(TAG, "onRequestQposDisconnected")
        // Read before DISCONNECT_TERMINAL is cleared, so the error records the command that was
        // busy at the disconnect. With no busy action or no queue, the map value is null.
        val currentlyBusyAction = qposCommandQueue?.getCurrentlyBusyAction()
        qposCommandQueue?.clearIfAction(QposCommandType.DISCONNECT_TERMINAL)
        val error = TerminalError.Disconnected(mapOf("currentlyBusyAction" to currentlyBusyAction?.name))
        dispatch(TerminalActions.TerminalDisconnected(Manufacturer.DSPREAD, error))
    }

    override fun onRequestOnlineProcess(tlv: String?) {
        // EMV_APP_SELECTED is released before the null check, so it is cleared whether or not a
        // TLV arrived.
        qposCommandQueue?.clearIfAction(QposCommandType.EMV_APP_SELECTED)
        if (tlv != null) {
            val sTLV = SensitiveString(tlv)
            Logger.i(TAG, "onRequestOnlineProcess: authorizationTLV = $sTLV")
            // Tag C4 is pulled out of the same TLV and wrapped separately. It is null when the
            // decoder service is null or returns null.
            val afList = OnoSDK.tlvDecoderService?.extractHexStringFromTLV(sTLV.value, "C4")?.let { SensitiveString(it) }
            dispatch(DspreadActions.AuthorizationTLV(sTLV, afList))
        } else {
            dispatch(TransactionActions.TransactionErrorOccurred(TerminalError.DidNotReceiveTLV(-"We did not receive a authorizationTLV from the QPOS", null), Manufacturer.DSPREAD))
        }
    }

    override fun onGetBuzzerStatusResult(status: String?) {
        Logger.i(TAG, "onGetBuzzerStatusResult NOT_IMPLEMENTED")
    }

    override fun onSetPosBlePinCode(success: Boolean) {
        Logger.i(TAG, "onGetDevicePubKey NOT_IMPLEMENTED: $success")
    }

    override fun onSetBuzzerStatusResult(status: Boolean) {
        Logger.i(TAG, "onSetBuzzerStatusResult $status")
        // The status flag is forwarded unchanged after SET_BUZZER_STATUS is released.
        qposCommandQueue?.clearIfOneOfActions(setOf(QposCommandType.SET_BUZZER_STATUS))
        dispatch(DspreadActions.BuzzerStatusSet(status))
    }

    override fun onEmvICCExceptionData(tlv: String?) {
        Logger.i(TAG, "onEmvICCExceptionData:")
        // While CANCEL_EMV_APP_SELECTION is busy, the exception data is dropped before any
        // clearing, matching the TERMINATED check in onRequestTransactionResult.
        if (qposCommandQueue?.getCurrentlyBusyAction() == QposCommandType.CANCEL_EMV_APP_SELECTION) {
            return
        }
        qposCommandQueue?.clearIfOneOfActions(setOf(QposCommandType.EMV_APP_SELECTED, QposCommandType.SUBMIT_ARPC))
        // A null TLV gives an action with both fields null. Otherwise the raw TLV is wrapped, and
        // the TVR tag is decoded into a list of binary strings, which is null when the decoder
        // service is null.
        val emvIccExceptionData = when {
            tlv == null -> DspreadActions.EmvIccExceptionData(null, null)
            else -> DspreadActions.EmvIccExceptionData(SensitiveString(tlv), OnoSDK.tlvDecoderService?.extractBinaryStringListFromTLV(tlv, TLV_TAGS.TVR.hexValue))
        }
        dispatch(emvIccExceptionData)
    }


    /**
     * Builds the text sent with fallback actions. NFC_DECLINED and NOT_ICC get fixed messages, and
     * any other result yields its own enum name.
     */
    private fun fallbackMessage(tradeResult: OnoQposDoTradeResult): String = when (tradeResult) {
        OnoQposDoTradeResult.NFC_DECLINED -> "NFC declined, try using the CHIP"
        OnoQposDoTradeResult.NOT_ICC -> "Chip read failed"
        else -> tradeResult.name
    }

    override fun onDoTradeResult(cardReadMode: OnoQposDoTradeResult?, tradeData: Map<String, String>?) {
        // Trade data is copied into a SensitiveMap before it is logged. A null map stays null and
        // is dispatched as null data.
        val data = tradeData?.let { SensitiveMap(hashMapOf(*it.toList().toTypedArray())) }
        Logger.i(TAG, "onDoTradeResult: TradeResult = $cardReadMode TradeData = $data")
        when(cardReadMode) {
            // A null read mode becomes a transaction error, and the queue is not touched.
            null -> dispatch(TransactionActions.TransactionErrorOccurred(TerminalError.DidNotReceiveCardReadMode(Messages.Error.QPOS_TRADE_RESULT_IS_NULL, null), Manufacturer.DSPREAD))

            // NFC_DECLINED is dispatched as a DECLINED transaction result before any conversion to
            // a presentation mode.
            OnoQposDoTradeResult.NFC_DECLINED -> dispatch(DspreadActions.QposTransactionResult(OnoQposTransactionResult.DECLINED))

            else -> {
                // maskedPan holds the PresentationMode that OnoDspreadUtils returns for this trade
                // result. The two fallback modes branch off below, and every other mode is sent as
                // a presented card.
                val maskedPan = OnoDspreadUtils.convertTradeResultToTransactionType(cardReadMode)
                when (maskedPan) {
                    PresentationMode.NFC_FALLBACK_TO_CHIP, PresentationMode.CHIP_FALLBACK_TO_SWIPE -> {
                        // A fallback releases GET_TERMINAL_TIME and does not pass the trade data
                        // on. If NOT_ICC converts to CHIP_FALLBACK_TO_SWIPE, the action sent is
                        // ChipFallback("Chip read failed").
                        qposCommandQueue?.clearIfAction(QposCommandType.GET_TERMINAL_TIME)
                        val errorMessage = fallbackMessage(cardReadMode)
                        val dispatchAction = when (maskedPan) {
                            PresentationMode.NFC_FALLBACK_TO_CHIP -> DspreadActions.NfcFallback(errorMessage)
                            PresentationMode.CHIP_FALLBACK_TO_SWIPE -> DspreadActions.ChipFallback(errorMessage)
                            else -> null
                        }
                        dispatchAction?.run(dispatch)
                    }

                    else -> {
                        // Non-fallback modes clear nothing in the queue at this point.
                        dispatch(DspreadActions.CardPresented(maskedPan, data))
                    }
                }
            }
        }
    }

}
