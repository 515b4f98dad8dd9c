/*
 * Stands in for the card-terminal service in tests: most commands are answered by dispatching the
 * action the store would receive from the hardware, chosen from public flags a test sets
 * beforehand. A trade starts in doTrade, presents a card from setAmount after a delay, and moves
 * through setTime, submitEMVOption and submitAPRC, which send authorization or finalization TLV
 * data. Outside unit tests the amount picks the flow through setupTransactionFlowForAmount, and
 * delays run on real timers; in unit tests most steps dispatch at once. Fallback flags persist
 * across calls until showMessage sees a completed-state message and clears them.
 */
package com.melvavik.ono.common.dspread.service

import com.melvavik.ono.common.models.unaryMinus
import com.melvavik.ono.common.modules.transaction.models.RKIError
import com.melvavik.ono.common.OnoSDK
import com.melvavik.ono.common.dspread.OnoDspreadUtils
import com.melvavik.ono.common.dspread.service.qpos.IQposSDKService
import com.melvavik.ono.common.dspread.service.qpos.QposCommandType
import com.melvavik.ono.common.dspread.service.qpos.QposConstants
import com.melvavik.ono.common.dspread.service.qpos.enums.OnoQposTransactionResult
import com.melvavik.ono.common.dspread.store.DspreadActions
import com.melvavik.ono.common.dspread.store.DspreadCommands
import com.melvavik.ono.common.dspread.store.TransactionConfig
import com.melvavik.ono.common.models.SensitiveMap
import com.melvavik.ono.common.models.SensitiveString
import com.melvavik.ono.common.modules.terminal.TerminalActions
import com.melvavik.ono.common.modules.terminal.TerminalCommands
import com.melvavik.ono.common.modules.terminal.enums.Manufacturer
import com.melvavik.ono.common.modules.terminal.enums.TerminalModel
import com.melvavik.ono.common.modules.terminal.models.AvailableUpdate
import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.ono.common.modules.transaction.enums.CardPromptMode
import com.melvavik.ono.common.modules.transaction.enums.OnoCurrency
import com.melvavik.ono.common.modules.transaction.enums.PresentationMode
import com.melvavik.ono.common.modules.transaction.enums.TransactionState
import com.melvavik.ono.common.modules.transaction.models.TerminalError
import com.melvavik.ono.common.modules.transaction.models.Transaction
import com.melvavik.ono.common.queue.QueueCommand
import com.melvavik.ono.common.store.Action
import com.melvavik.ono.common.timer.ITimerJob
import com.melvavik.ono.common.utils.Messages

// This is a mock implementation of the Dspread service that can be passed into the
// terminal module when initializing the SDK during unit or functional testing.
//
// The mocked service automatically performs times out, errors, and other methods based
// on the state of the various class properties accessed throughout the flow so that those
// messages can be verified in the store without connecting to the hardware. The service
// also simulates the real terminal through a series of hardcoded values for card presentations
// and other terminal interactions.
//
// There are various hardcoded values and mocking of data throughout that can be used
// to test a variety of behaviours. Check the variables for clarity on how they function.
open class MockDspreadService(
    dispatch: (Action) -> Unit,
    private val isUnitTesting: Boolean = true,
    private val dateTimeString: ((String) -> String)? = null
) : DspreadServiceProtocol(dispatch) {
    /**
     * Fixtures shared by every instance. The info and ID commands below report terminalInfo,
     * idInfo and mockVersion, and appSelectionOptions is the list used when a flow needs an
     * application choice.
     */
    companion object {
        /**
         * Terminal fixture for the Dspread path, carrying a one-entry keys map.
         */
        val terminal = Terminal(
            "ADDRESS",
            "012345",
            Manufacturer.DSPREAD,
            TerminalModel.QPOS,
            keys = mapOf("key" to "value")
        )

        /**
         * Fixture for a terminal whose manufacturer and model differ from terminal above.
         */
        val datecsTerminal =
            Terminal("ADDRESS", "012345", Manufacturer.DATECS, TerminalModel.NEO)

        /**
         * Text of the QposError that connectTerminal dispatches when failConnect is set.
         */
        val connectionFailedMessage = "Connect Failed"

        /**
         * Dispatched by both checkTerminalStatus and getTerminalInfo, each time paired with
         * mockVersion. Numbers and flags are held as strings.
         */
        val terminalInfo: Map<String, String> = mapOf(
            "Voltage" to "3940 mV",
            "isSupportedTrack2" to "true",
            "isSupportedTrack1" to "true",
            "firmwareVersion" to "4.40.3.73",
            "hardwareVersion" to "A27C_P1",
            "isCharging" to "false",
            "batteryPercentage" to "88%",
            "updateWorkKeyFlag" to "false",
            "PCI_hardwareVersion" to "1.0.6",
            "SUB" to "",
            "PCI_firmwareVersion" to "1.2.0",
            "isKeyboard" to "true",
            "bootloaderVersion" to "3.1",
            "isSupportedTrack3" to "false",
            "batteryLevel" to "3940 mV",
        )

        /**
         * Dispatched by getTerminalId. The ID entry is keyed by DspreadConstants.QPOS_ID rather
         * than a literal, so it matches whatever that constant holds.
         */
        val idInfo: Map<String, String> = mapOf(
            "tmk0Status" to "00",
            "macAddress" to "A4:11:63:8F:E8:15",
            "vendorCode" to "",
            "tmk2Status" to "00",
            "tmk4Status" to "00",
            "deviceNumber" to "",
            DspreadConstants.QPOS_ID to "27000210218083012345",
            "tmk1Status" to "00",
            "csn" to "",
            "psamNo" to "",
            "tmk3Status" to "00",
            "isKeyboard" to "true",
            "merchantId" to "",
            "psamId" to "3730303030333137",
        )
        val mockVersion = "2.9.0"
        /**
         * Has more than one entry, so once emvApplications is set to this list, setTime asks for a
         * choice through RequestEMVApplication instead of going straight to authorization.
         */
        val appSelectionOptions = arrayListOf(
            "CREDIT",
            "SAVINGS",
            "CHEQUE",
            "YOCO PAY",
            "EMV (EuroPay, MasterCard & Visa)",
            "DINERS",
            "AMEX (AmericanExpress)",
        )
    }

    // Set this to true so that the update can be fake completed.
    var setMasterKeySuccessful = false
    /**
     * When true, updateIPEK reports KeyInjectionSuccessful. When false, the default, it dispatches
     * RkiFailed.
     */
    var updateIPEKSuccessful = false
    /**
     * Set only by performUpdate, for an update whose first file has type "RKI"; rkiFinished
     * reports against it. Nothing here clears it, so later rkiFinished calls report the same
     * update.
     */
    var rkiAvailableUpdate: AvailableUpdate? = null
    var failUpdate = false

    /**
     * In unit tests, delayCheckTerminalStatus dispatches CheckTerminalStatus only while this is
     * true. With the default false, no follow-up check is sent.
     */
    var returnCheckTerminalStatus = false
    /**
     * When false, performUpdate only records the version and dispatches nothing.
     */
    var shouldAutomaticallyApplyUpdate = true
    /**
     * Reported by retrieveEmvConfigVersion, which sends null as an empty string. performUpdate
     * overwrites it with the first file's version.
     */
    var appliedEMVConfigVersion: String? = "NG-370"

    /**
     * Read only in the NFC fallback branch of setAmount, where it takes priority over
     * shouldCardExist.
     */
    var nfcDeclined = false
    /**
     * Makes connectTerminal dispatch a QposError instead of ConnectionInitialized.
     */
    var failConnect = false

    /**
     * Swipe card data. setupTradeResult copies it into tradeData for swipe trades, but only
     * outside unit tests and when dateTimeString is given.
     */
    val swipeTradeData = SensitiveMap(
        mapOf(
            "trackksn" to "10218083100309E0005B",
            "newPinBlock" to "",
            "psamNo" to "",
            "encTrack3" to "",
            "expiryDate" to "",
            "maskedPAN" to "455027XXXXXX3017",
            "trackRandomNumber" to "",
            "serviceCode" to "201",
            "track1Length" to "64",
            "encTrack1" to "FDC508B14787B929DFC31957430E59AEA236F80CFB58F5F782C6033B9C36F62EE291DC3B3D8D1258169A2636E94E4476841C5AF5DDDBC0419C8FFC654A5D88A8",
            "track2Length" to "37",
            "posID" to "",
            "pinKsn" to "",
            "formatID" to "30",
            "partialTrack" to "",
            "cardholderName" to "",
            "ksn" to "10218083100309E0001C",
            "encTrack2" to "5FBFCA6356F32DD45E5364A230FB6D19C5326E2DCC73F48D",
            "encTracks" to "5FBFCA6356F32DD45E5364A230FB6D19C5326E2DCC73F48D",
            "pinRandomNumber" to "",
            "track3Length" to "0",
            "encPAN" to "",
            "pinBlock" to "",
            "encryptMode" to "16",
            "pin" to "CB6EA7F24FA520AA"
        )
    )

    /**
     * setupTradeResult stores this in tlv for NFC trades, under the same conditions as
     * swipeTradeData.
     */
    val nfcTLV = SensitiveString(
        "C00A10218083100309E00073C28201008FE7E9863983447AB0448B2CC52D685BDF7C306D9C4F8F3608FCF2DDB9E10C450766A5990E17AF55231B9CC8D00E2C6FB4494CA387779C725200C5A03689823B1DC0E9097CDB304810E63646CE063FD7B91A1CE100781FFB4169200DBC79C5DD23912D527B4240C8C446AECEE5A1D326A42732676B2E7CDE8574A7CE183EFA342A15165DE4C73886941A5572B5D1ED31CE7489407FA14DCBD84153A0359D10B50E074CFC05CA200088752AF3ECC5FCC840C7F8D5711E7082ACFFC3D1A829ABB94158287BE66FE62A9F800B5857F6AEE26E5F9937FBA430B12673E39AB32CE7A6ADE0CD59D6F5F91FD934196A60951FC93C6925FCBECE4B3B5199BE063CBADCFDD10100"
    )

    // What is returned from a NFC trade
    val nfcTradeData = SensitiveMap(
        mapOf(
            "partialTrack" to "",
            "ksn" to "",
            "trackksn" to "10218083100309E0005A",
            "pinRandomNumber" to "",
            "track2Length" to "33",
            "posID" to "",
            "pinBlock" to "",
            "cardholderName" to "",
            "newPinBlock" to "",
            "expiryDate" to "2512",
            "track1Length" to "0",
            "track3Length" to "0",
            "serviceCode" to "",
            "encTrack1" to "",
            "maskedPAN" to "476173XXXXXX0119",
            "encTrack3" to "",
            "formatID" to "30",
            "encPAN" to "",
            "psamNo" to "",
            "trackRandomNumber" to "",
            "encTrack2" to "D145E97A229EAE241E84AFD13F0AC25D41AC344680CC927F5D7BC955E1A2F0783AD7B67ED91C60D6",
            "encTracks" to "D145E97A229EAE241E84AFD13F0AC25D41AC344680CC927F5D7BC955E1A2F0783AD7B67ED91C60D6",
            "pinKsn" to ""
        )
    )

    // When a signature is requested, the CVM results tag is appended on read
    var tlv: SensitiveString = SensitiveString("5F200E5645524D4F4F54454E2F4A2E4D524F09A000000003201000109F160F4243544553543132333435363738009F03060000000000009F34030103019F120B56495341204348455155459F0607A00000000320105F300202269F4E0F616263640000000000000000000000C408493805FFFFFF3875C00A10218083100309E00074C28201A895ECE85E7B0F886D80A585829BA09CA0659EA78A699995586482281058411730304A8C37B73B3B4B5741CF03E9E7298EE07DC7D880124F14562362B6C65BD0640A1A485DF084479FBED545FAC1FDBBC0577C588849611D3D4994E29585AA6EB5BE083DD69A04972679E76099A73FF370A92F28AAD0325387586F3661F7A89FB906560E36F17D288B41FC56368FFE8EF0CA22E39B96C9405D012E986BBB225EB375704840680CBC04265107DD562C865DD2D303E920E38EDFEB634119642E1625124C5FA44F37AEA5A79D97A857CBC05EB7FB3CEE91DE31099F5B7A2A6C553908F5C7B3AA1D9044F2E7BDC462119AF4EA9F5D19064BA5A16CF1357DD5A65D137E6540CBF6E609726D9585CB80BB2955B6CE14077B1EEFE2288A6FE1F44E81685F892EC6FDBF7D8D49C664AE1A4AB7ADBDCAB31CAD1328C4075DE2F811EE525DC31BAB5DAAF8348BC9B479F3B4BAC361113A001AFB81B1AEA13D4AC76F2F1314258ACF38F93FD90E68E5BCC3FBFEB82C7BD5E39AD421FC7E886BAA3C094FDFCE1BF1F69B24A53BCFF322D152B75A87D8A9FBD79E37BA43AEBE140A1F570B228B5F0CA4B75CEA2CB537")
        get() {
            // The tag is appended on each read and never stored, so two reads give the same value
            // and switching askForSignature takes effect on the next read. Authorization,
            // finalization and the cancel path all read tlv through this getter.
            return if (askForSignature) {
                SensitiveString("${field.value}9F34031E0300")
            } else {
                field
            }
        }

    /**
     * Stays null unless a test assigns it. Only cancelOnEmvAppSelection reads it.
     */
    var tvr: Void? = null

    // This will be simulated after a card is presented
    var tradeData = SensitiveMap(mapOf("key" to "value", "maskedPAN" to "mMaskedPAN", "serviceCode" to "103"))

    // Set this to control what trade result will be returned.
    var tradeResult: PresentationMode = PresentationMode.CHIP

    /**
     * Overwritten by each doTrade call. setupTradeResult uses it to force or adjust tradeResult.
     */
    var cardPromptMode: CardPromptMode = CardPromptMode.TAP_INSERT_SWIPE

    /**
     * askForPin counts the non-final EnterPin prompts, and askForPinFinal adds one final prompt
     * after them.
     */
    data class PinPrompt(val askForPin: Int, val askForPinFinal: Boolean = false)
    /**
     * The default gives one non-final prompt and no final one.
     */
    var promptForPin = PinPrompt(1)

    // Override this to force verify signature to be called after a chip trade.
    var askForSignature = false

    // The chip TLV as first set up, before any trade tags are added.
    private val baseChipTlv: SensitiveString = tlv

    /**
     * With one entry, setTime goes straight to authorization. With none, it reports
     * SELECT_APP_FAIL. With two or more, it starts application selection.
     * setupTransactionFlowForAmount resets it to one entry before each amount-based setup.
     */
    var emvApplications = arrayListOf("Default")
    /**
     * checkCardExists reports true while the value before its decrement is above zero. Starting
     * from 2, the answers are true, true, false, and the value then keeps falling below zero.
     * setAmount also uses it to pick the NFC fallback message.
     */
    var shouldCardExist = 0
    /**
     * Makes submitAPRC answer DECLINED instead of sending FinalizationTLV.
     */
    var declineARPC = false

    /**
     * setAmount reads and clears it, then reports FALLBACK once. It is set directly or through
     * emulatorChipFallback.
     */
    var chipFallback = false
    /**
     * Switching from off to on forces a chip trade and arms chipFallback. Switching off only takes
     * effect once chipFallback is already false, so while a fallback is pending the flag stays on
     * and another true changes nothing. Example: after setAmount clears chipFallback, assigning
     * false clears this flag, and the next true arms a new fallback.
     */
    private var emulatorChipFallback = false
        set(value) {
            if (!field && value) {
                tradeResult = PresentationMode.CHIP
                chipFallback = value
                field = value
            }
            if (!value && !chipFallback) {
                field = value
            }
        }

    /**
     * The NFC counterpart of chipFallback. setAmount checks it first, so when both are set the NFC
     * fallback is reported before the chip one.
     */
    var nfcFallback = false
    /**
     * Follows the same rules as emulatorChipFallback, but forces an NFC trade and arms
     * nfcFallback.
     */
    private var emulatorNfcFallback = false
        set(value) {
            if (!field && value) {
                tradeResult = PresentationMode.NFC
                nfcFallback = value
                field = value
            }
            if (!value && !nfcFallback) {
                field = value
            }
        }

    /**
     * When set, submitEMVOption asks for the application again instead of authorizing, so
     * selection repeats for as long as the flag stays true.
     */
    var emvAppCardRemoved = false
    /**
     * Takes effect only in unit tests, where setTime reports the selection timeout at once instead
     * of starting the timer.
     */
    var emvAppSelectionTimeout = false

    /**
     * Takes effect only in unit tests, where it makes cancelTrade report an UNKNOWN QposError
     * instead of CANCEL.
     */
    var unknownErrorOnCancelTrade = false

    /**
     * Incremented by every connectTerminal call, whether it fails or not. setBuzzerStatus uses its
     * parity.
     */
    private var connectAttemptCount = 0
    /**
     * Timer started by setTime for a multi-application prompt and cancelled by submitEMVOption.
     */
    private var appPromptTimeoutTask: ITimerJob? = null
    /**
     * Set after a fallback or SELECT_APP_FAIL, so the next setAmount keeps the flags as they stand
     * instead of deriving them again from the amount. Only showMessage clears it.
     */
    private var skipAmountBasedSetup = false

    override fun quickReset() {
        dispatch(DspreadActions.QuickResetComplete())
    }

    /**
     * Outside unit tests the check waits delay milliseconds on a timer. In unit tests the delay is
     * skipped, and the check is dispatched only when returnCheckTerminalStatus is true.
     */
    override fun delayCheckTerminalStatus(delay: Long, statusCheckId: Int) {
        if (!isUnitTesting) {
            OnoSDK.timerFactory().startTimer(delay) {
                dispatch(DspreadActions.CheckTerminalStatus(statusCheckId))
            }
        } else {
            if (returnCheckTerminalStatus) {
                dispatch(DspreadActions.CheckTerminalStatus(statusCheckId))
            }
        }
    }

    /**
     * Follows the same timer pattern as delayCheckTerminalStatus, but in unit tests the reconnect
     * is dispatched at once and without conditions.
     */
    override fun reconnectAfterDelay(delay: Long, terminal: Terminal) {
        if (!isUnitTesting) {
            OnoSDK.timerFactory().startTimer(delay) {
                dispatch(TerminalCommands.ConnectTerminal(terminal))
            }
        } else {
            dispatch(TerminalCommands.ConnectTerminal(terminal))
        }
    }

    /**
     * Sends the same fixtures as getTerminalInfo, but through QposTerminalInfoRetrieved.
     */
    override fun checkTerminalStatus() {
        dispatch(DspreadActions.QposTerminalInfoRetrieved(terminalInfo, mockVersion))
    }

    override fun retrieveEmvConfigVersion() {
        dispatch(
            TerminalActions.EMVConfigVersionRetrieved(
                appliedEMVConfigVersion ?: "",
                Manufacturer.DSPREAD
            )
        )
    }

    override fun rkiFinished(wasSuccessful: Boolean, errorMessage: String?) {
        // Does nothing unless performUpdate stored an RKI update. On failure, a null errorMessage
        // is passed as "Unknown".
        rkiAvailableUpdate?.let {
            // Built from the update stored by performUpdate, not from any argument here.
            val updateFinished = TerminalActions.UpdateFinished(
                it,
                wasSuccessful,
                if (wasSuccessful) null else Messages.Internal.rkiFailedError(errorMessage ?: "Unknown"),
                Manufacturer.DSPREAD
            )

            dispatch(updateFinished)
        }
    }

    /**
     * The version is recorded before the automatic-apply check, so retrieveEmvConfigVersion
     * reports it even when nothing is applied. With no files it becomes null and is reported as an
     * empty string.
     */
    override fun performUpdate(availableUpdate: AvailableUpdate) {
        val emvConfigVersion = availableUpdate.files.firstOrNull()?.version
        appliedEMVConfigVersion = emvConfigVersion

        if (shouldAutomaticallyApplyUpdate) {
            // Only the first file's type decides the path. "RKI" stores the update for rkiFinished
            // and starts key injection; any other type goes to the EMV app update with fixed file
            // names.
            if (availableUpdate.files.firstOrNull()?.type == "RKI") {
                rkiAvailableUpdate = availableUpdate
                dispatch(TerminalActions.InitiateRki())
            } else {
                dispatch(DspreadCommands.PerformEMVAppUpdate("emv_app", "emv_capk", availableUpdate))
            }
        }
    }

    override fun connectTerminal(address: String) {
        if (failConnect) {
            dispatch(
                DspreadActions.QposError(
                    connectionFailedMessage,
                    QposCommandType.CONNECT_TERMINAL
                )
            )
        } else {
            dispatch(DspreadActions.ConnectionInitialized())
        }
        // Incremented after the dispatch. If that dispatch leads straight to setBuzzerStatus, the
        // buzzer sees the count from before this attempt, so the first attempt sees 0.
        connectAttemptCount++
    }

    override fun setShutdownTime(shutdownTime: Int) {
        dispatch(DspreadActions.ShutdownTimeSet())
    }

    override fun getTerminalInfo() {
        dispatch(DspreadActions.QposInfoRetrieved(terminalInfo, mockVersion))
    }

    override fun getTerminalId() {
        dispatch(DspreadActions.QposIdRetrieved(idInfo))
    }

    /**
     * Reports a disconnect with a null cause whatever the current state is.
     */
    override fun disconnect() {
        dispatch(
            TerminalActions.TerminalDisconnected(
                Manufacturer.DSPREAD,
                TerminalError.Disconnected(null)
            )
        )
    }

    /**
     * Only stores the prompt mode. The transaction, config and key index are not used, and the
     * trade continues in setAmount.
     */
    override fun doTrade(
        transaction: Transaction,
        transactionConfig: TransactionConfig,
        cardPromptMode: CardPromptMode,
        keyIndex: Int
    ) {
        this.cardPromptMode = cardPromptMode

        dispatch(DspreadActions.SetAmountRequested())
    }

    /**
     * Replays the PIN prompts first, then sends a swipe CardPresented with fixed PIN data,
     * whatever the masked PAN, timeout or key index.
     */
    override fun requestPin(maskedPan: SensitiveString, timeout: Int, keyIndex: Int) {
        processPinEntry()
        val pinDetails = SensitiveMap(
            mapOf(
                "pinKsn" to "mPinKsn",
                "pinBlock" to "mPinData"
            )
        )
        dispatch(DspreadActions.CardPresented(PresentationMode.SWIPE, pinDetails))
    }

    /**
     * Used for chip trades once the application is settled. The order is PIN prompts, then
     * processing, then the TLV.
     */
    private fun processChipAuthorizationTlv() {
        processPinEntry()
        dispatch(DspreadActions.TransactionProcessing())
        dispatch(DspreadActions.AuthorizationTLV(tlv, null))
    }

    /**
     * Example: PinPrompt(2, true) yields EnterPin(false), EnterPin(false), EnterPin(true).
     * PinPrompt(0) yields nothing.
     */
    private fun processPinEntry() {
        for (i in 0 until promptForPin.askForPin) {
            dispatch(DspreadActions.EnterPin(false))
        }

        if (promptForPin.askForPinFinal) {
            dispatch(DspreadActions.EnterPin(true))
        }
    }

    /**
     * AwaitingCard goes out immediately. Everything else runs through maybeDelayed, which outside
     * unit tests means three seconds later.
     */
    override fun setAmount(amountInCents: Long, currency: OnoCurrency) {
        dispatch(DspreadActions.AwaitingCard())

        maybeDelayed(3) {
            // In unit tests, the flags come only from the test. Elsewhere, skipAmountBasedSetup
            // lets a retry after a fallback follow the flags left behind.
            if (!isUnitTesting && !skipAmountBasedSetup) {
                setupTransactionFlowForAmount(amountInCents)
            }

            // The flag is cleared before dispatching, so the next setAmount moves on to the chip
            // check or a normal presentation. With nfcDeclined false, shouldCardExist 1 gives "NFC
            // read failed" and 0 gives NFC_TERMINATED.
            if (nfcFallback) {
                nfcFallback = false
                skipAmountBasedSetup = true
                if (nfcDeclined) {
                    dispatch(DspreadCommands.DiscardNFCBatchData("NFC declined, try using the CHIP"))
                } else if (shouldCardExist > 0) {
                    dispatch(DspreadCommands.DiscardNFCBatchData("NFC read failed"))
                } else {
                    dispatch(DspreadActions.QposTransactionResult(OnoQposTransactionResult.NFC_TERMINATED))
                }
            } else if (chipFallback) {
                chipFallback = false
                skipAmountBasedSetup = true
                dispatch(DspreadActions.QposTransactionResult(OnoQposTransactionResult.FALLBACK))
            } else {
                // Only this path runs setupTradeResult, so fallbacks skip both the prompt-mode
                // override and the TLV refresh.
                setupTradeResult(amountInCents)

                when (tradeResult) {
                    // A chip presentation carries no card data; its PIN prompts come later in
                    // processChipAuthorizationTlv. NFC prompts for the PIN before it presents the
                    // card.
                    PresentationMode.CHIP -> dispatch(DspreadActions.CardPresented(tradeResult))
                    PresentationMode.NFC -> {
                        processPinEntry()
                        dispatch(DspreadActions.CardPresented(tradeResult, tradeData))
                    }
                    else -> dispatch(DspreadActions.CardPresented(tradeResult, tradeData))
                }
            }
        }
    }

    /**
     * Examples: INSERT_OR_SWIPE turns NFC into CHIP and leaves CHIP or SWIPE alone. SWIPE_ONLY
     * yields SWIPE whatever was configured. Any other mode keeps the current value.
     */
    private fun setupTradeResult(amountInCents: Long) {
        tradeResult = when (cardPromptMode) {
            CardPromptMode.INSERT_OR_SWIPE ->
                if (tradeResult == PresentationMode.NFC) {
                    PresentationMode.CHIP
                } else {
                    tradeResult // Do what the default config says
                }
            CardPromptMode.SWIPE_ONLY -> PresentationMode.SWIPE // Force card swipe
            CardPromptMode.INSERT_ONLY, CardPromptMode.INCORRECT_PIN_INSERT_ONLY -> PresentationMode.CHIP // Force card insert
            else -> tradeResult
        }

        // Runs only with a date formatter and outside unit tests. Otherwise tlv and tradeData keep
        // their current values.
        if (dateTimeString != null && !isUnitTesting) {
            // Set the transaction date and time in the TLV fields
            when (tradeResult) {
                PresentationMode.CHIP -> {
                    // currentYear holds the full yyMMdd text, and both dateTag and date use it.
                    val currentYear = dateTimeString("yyMMdd")
                    val currentTime = dateTimeString("HHmmss")
                    // 9F02 carries six bytes, which is twelve hex digits, padded on the left:
                    // 2500 becomes "000000002500".
                    val amount = amountInCents.toString().padStart(12, '0')
                    val amountTag = "9F0206$amount"
                    val dateTag = "5F2403$currentYear"
                    val timeTag = "9F2103$currentTime"
                    val date = "9A03$currentYear"

                    // The tags are added to the original chip TLV, so each chip trade replaces the
                    // previous set, and the CVM tag is left to the getter.
                    tlv = SensitiveString("${baseChipTlv.value}$amountTag$dateTag$date$timeTag")
                }
                // Replaces the stored tlv, so a later chip trade rebuilds from baseChipTlv rather
                // than from this NFC data. The getter still appends the signature tag.
                PresentationMode.NFC -> {
                    tlv = nfcTLV
                    tradeData = nfcTradeData
                }
                else -> tradeData = swipeTradeData
            }
        }
    }

    /**
     * Amount bands in cents are checked in order: up to 2000 no CVM, 4000 signature, 6000 PIN,
     * 8000 PIN and signature, 9000 NFC fallback, 10000 chip fallback. Inside each CVM band, four
     * 500-cent slices give swipe, NFC, chip, and chip with an application choice. For example,
     * 5800 lies in the PIN band above 5500, so it gives a chip trade with appSelectionOptions.
     */
    private fun setupTransactionFlowForAmount(amountInCents: Long) {
        emvApplications = arrayListOf("Default")
        when {
            amountInCents <= 2000 -> setupTransactionFlowForAmountNoCvm(this, amountInCents)
            amountInCents <= 4000 -> setupTransactionFlowForAmountSignatureCvm(this, amountInCents)
            amountInCents <= 6000 -> setupTransactionFlowForAmountPinCvm(this, amountInCents)
            amountInCents <= 8000 -> setupTransactionFlowForAmountPinAndSignatureCvm(this, amountInCents)
            amountInCents <= 9000 -> setupTransactionFlowForAmountNfcFallback(this, amountInCents)
            amountInCents <= 10000 -> setupTransactionFlowForAmountChipFallback(this, amountInCents)
            else -> {
                // Above 10000 both fallbacks are armed. The NFC setter runs first and sets NFC,
                // then the chip setter changes the result to CHIP, leaving both pending. This
                // works only if both emulator flags were off. 10001 sets shouldCardExist to 1
                // ("NFC read failed"); 10002 sets it to 0 (NFC_TERMINATED).
                askForSignature = true
                emulatorNfcFallback = true
                emulatorChipFallback = true
                shouldCardExist = (amountInCents % 2).toInt()
                emvApplications = appSelectionOptions
            }
        }
    }

    override fun doEMV(presentationMode: PresentationMode) {
        dispatch(DspreadActions.RequestTime())
    }

    /**
     * Reports success whatever file names are given.
     */
    override fun updateEMV(emvApp: String, emvCapk: String) {
        dispatch(DspreadActions.UpdateFinished(true, null))
    }

    /**
     * An empty list also sets skipAmountBasedSetup, so the retry keeps the current state instead
     * of re-running amount setup.
     */
    override fun setTime() {
        if (emvApplications.isEmpty()) {
            skipAmountBasedSetup = true
            dispatch(DspreadActions.QposTransactionResult(OnoQposTransactionResult.SELECT_APP_FAIL))
        } else if (emvApplications.size == 1) {
            processChipAuthorizationTlv()
        } else {
            dispatch(DspreadActions.RequestEMVApplication(emvApplications))

            if (emvAppSelectionTimeout && isUnitTesting) {
                dispatch(
                    DspreadActions.QposError(
                        QposConstants.APP_SELECT_TIMEOUT,
                        QposCommandType.DO_EMV_APP
                    )
                )
            } else {
                // 30000 milliseconds, which is 30 seconds by maybeDelayed's conversion. The handle
                // is kept so submitEMVOption can cancel it. In unit tests without
                // emvAppSelectionTimeout, this timer still starts.
                appPromptTimeoutTask = OnoSDK.timerFactory().startTimer(30000L) {
                    dispatch(
                        DspreadActions.QposError(
                            QposConstants.APP_SELECT_TIMEOUT,
                            QposCommandType.DO_EMV_APP
                        )
                    )
                }
            }
        }
    }

    /**
     * The chosen index is not used. Cancelling first means the timeout cannot fire after a choice
     * has been made.
     */
    override fun submitEMVOption(emvOption: Int) {
        appPromptTimeoutTask?.cancel()

        if (emvAppCardRemoved) {
            dispatch(DspreadActions.RequestEMVApplication(emvApplications))
        } else {
            processChipAuthorizationTlv()
        }
    }

    /**
     * Sends whatever tlv holds at this moment, read through its getter.
     */
    override fun fetchNFCBatchData() {
        dispatch(DspreadActions.AuthorizationTLV(tlv, null))
    }

    /**
     * Finalization carries the same tlv as authorization, including the signature tag when
     * askForSignature is set.
     */
    override fun submitAPRC(arpc: SensitiveString) {
        if (declineARPC) {
            dispatch(DspreadActions.QposTransactionResult(OnoQposTransactionResult.DECLINED))
        } else {
            dispatch(DspreadActions.FinalizationTLV(tlv, false))
        }
    }

    override fun checkCardExists(delay: Long?) {
        // The comparison uses the value before the decrement.
        dispatch(DspreadActions.CardStillExists(shouldCardExist-- > 0))
    }

    override fun showMessage(
        message: String,
        timeoutInSeconds: Int?,
        maximumMessageTimeout: Int,
        timeoutDelay: Int
    ) {
        // Collects both display variants of the message for each completed state, so either form
        // counts as the end of a trade.
        val messages = TransactionState.completedStates.map {
            Pair(
                OnoDspreadUtils.terminalDisplayMessage(it),
                OnoDspreadUtils.terminalDisplayMessage(it, true)
            )
        }
        if (messages.any { it.first == message || it.second == message }) {
            // The plain flags must be cleared before the emulator flags, because those setters
            // accept false only once the plain flag is already false. In the reverse order, the
            // emulator flags would stay on.
            nfcFallback = false
            chipFallback = false
            emulatorNfcFallback = false
            emulatorChipFallback = false
            skipAmountBasedSetup = false
        }
        dispatch(DspreadActions.MessageShown(true))
    }

    override fun clearMessage() {
    }

    override fun clearAllQposCommands() {
    }

    override fun clearQposCommand(queueCommand: QueueCommand<IQposSDKService, QposCommandType>) {
    }

    override fun cancelTrade() {
        if (isUnitTesting && unknownErrorOnCancelTrade) {
            dispatch(DspreadActions.QposError("UNKNOWN", QposCommandType.CANCEL_TRADE))
        } else {
            dispatch(DspreadActions.QposTransactionResult(OnoQposTransactionResult.CANCEL))
        }
    }

    /**
     * Passes the message on unchanged as an NfcFallback action.
     */
    override fun discardNFCBatchData(message: String) {
        dispatch(DspreadActions.NfcFallback(message))
    }

    override fun cancelOnEmvAppSelection() {
        dispatch(DspreadActions.EmvIccExceptionData(tlv, tvr as List<String>?))
    }

    override fun resetQpos() {
    }

    /**
     * Outside unit tests, a count of 0 or 2 gives the timeout error and 1 or 3 gives
     * BuzzerStatusSet. The success path reports true whatever enableSound is.
     */
    override fun setBuzzerStatus(enableSound: Boolean) {
        if (connectAttemptCount % 2 == 0 && !isUnitTesting) {
            // Every second call times out to simulate the command.
            dispatch(
                DspreadActions.QposError(
                    "SetBuzzer timeout",
                    QposCommandType.CONNECT_TERMINAL
                )
            )
        } else {
            dispatch(DspreadActions.BuzzerStatusSet(true))
        }
    }

    override fun updateIPEK(keysData: SensitiveMap) {
        if (updateIPEKSuccessful) {
            dispatch(DspreadActions.KeyInjectionSuccessful())
        } else {
            dispatch(TerminalActions.RkiFailed(RKIError.Unknown(-"Error injecting keys", null)))
        }
    }

    override fun getKeyCheckValues() {
        dispatch(TerminalActions.GotKeyCheckValues(mapOf("key" to "value")))
    }

    /**
     * Success dispatches UpdateIPEK with null, not the given keys.
     */
    override fun setMasterKey(keysData: SensitiveMap) {
        if (setMasterKeySuccessful) {
            dispatch(DspreadActions.UpdateIPEK(null))
        } else {
            dispatch(TerminalActions.RkiFailed(RKIError.Unknown(-"Error injecting keys", null)))
        }
    }

    /**
     * seconds is converted to milliseconds for the timer. In unit tests the function runs
     * synchronously inside the caller.
     */
    private fun maybeDelayed(seconds: Int, delayedFunction: () -> Unit) {
        if (isUnitTesting) {
            delayedFunction()
        } else {
            OnoSDK.timerFactory().startTimer(seconds * 1000L, delayedFunction)
        }
    }

    /**
     * Even amounts give two PIN prompts plus a final one; odd amounts give one. Example: 7200
     * falls above 7000, so it gives a single-application chip trade with three prompts and a
     * signature.
     */
    private fun setupTransactionFlowForAmountPinAndSignatureCvm(
        service: MockDspreadService,
        amountInCents: Long
    ) {
        service.askForSignature = true
        service.promptForPin = if (amountInCents % 2L == 0L) MockDspreadService.PinPrompt(2, true) else MockDspreadService.PinPrompt(1)
        if (amountInCents <= 6500) {
            service.tradeResult = PresentationMode.SWIPE
        } else if (amountInCents <= 7000) {
            service.tradeResult = PresentationMode.NFC
        } else if (amountInCents <= 7500) {
            service.tradeResult = PresentationMode.CHIP
        } else {
            service.tradeResult = PresentationMode.CHIP
            service.emvApplications = appSelectionOptions
        }
    }

    /**
     * Example: 4700 gives NFC. Because 4700 is even, it gets two prompts plus a final one, all
     * sent before CardPresented in setAmount.
     */
    private fun setupTransactionFlowForAmountPinCvm(
        service: MockDspreadService,
        amountInCents: Long
    ) {
        service.askForSignature = false
        service.promptForPin = if (amountInCents % 2L == 0L) MockDspreadService.PinPrompt(2, true) else MockDspreadService.PinPrompt(1)
        if (amountInCents <= 4500) {
            service.tradeResult = PresentationMode.SWIPE
        } else if (amountInCents <= 5000) {
            service.tradeResult = PresentationMode.NFC
        } else if (amountInCents <= 5500) {
            service.tradeResult = PresentationMode.CHIP
        } else {
            service.tradeResult = PresentationMode.CHIP
            service.emvApplications = appSelectionOptions
        }
    }

    /**
     * Signature without PIN. Example: 2800 falls above 2500, so it gives an NFC trade.
     */
    private fun setupTransactionFlowForAmountSignatureCvm(
        service: MockDspreadService,
        amountInCents: Long
    ) {
        service.askForSignature = true
        service.promptForPin = MockDspreadService.PinPrompt(0)
        if (amountInCents <= 2500) {
            service.tradeResult = PresentationMode.SWIPE
        } else if (amountInCents <= 3000) {
            service.tradeResult = PresentationMode.NFC
        } else if (amountInCents <= 3500) {
            service.tradeResult = PresentationMode.CHIP
        } else {
            service.tradeResult = PresentationMode.CHIP
            service.emvApplications = appSelectionOptions
        }
    }

    /**
     * No PIN and no signature. Example: 300 gives a swipe trade.
     */
    private fun setupTransactionFlowForAmountNoCvm(
        service: MockDspreadService,
        amountInCents: Long
    ) {
        service.askForSignature = false
        service.promptForPin = MockDspreadService.PinPrompt(0)
        if (amountInCents <= 500) {
            service.tradeResult = PresentationMode.SWIPE
        } else if (amountInCents <= 1000) {
            service.tradeResult = PresentationMode.NFC
        } else if (amountInCents <= 1500) {
            service.tradeResult = PresentationMode.CHIP
        } else {
            service.tradeResult = PresentationMode.CHIP
            service.emvApplications = appSelectionOptions
        }
    }

    /**
     * Arms the NFC fallback only if emulatorNfcFallback was off. Example: 8600 leaves an empty
     * list, so a trade that reaches setTime gets SELECT_APP_FAIL. 8400 keeps the application
     * choice and, being even, asks for a signature.
     */
    private fun setupTransactionFlowForAmountNfcFallback(
        service: MockDspreadService,
        amountInCents: Long
    ) {
        service.emulatorNfcFallback = true
        service.tradeResult = PresentationMode.NFC
        service.askForSignature = amountInCents % 2L == 0L
        service.emvApplications =
            if (amountInCents <= 8500) appSelectionOptions else arrayListOf()
    }

    /**
     * Example: 9050 leaves an empty list, giving SELECT_APP_FAIL at setTime, with a signature
     * because it is even. 9300 arms the chip fallback with a signature, and 9700 arms it without
     * one.
     */
    private fun setupTransactionFlowForAmountChipFallback(
        service: MockDspreadService,
        amountInCents: Long
    ) {
        service.tradeResult = PresentationMode.CHIP
        if (amountInCents <= 9100) {
            service.emvApplications = arrayListOf()
            service.askForSignature = amountInCents % 2 == 0L
        } else {
            service.askForSignature = amountInCents <= 9500
            service.emulatorChipFallback = true
        }
    }
}
