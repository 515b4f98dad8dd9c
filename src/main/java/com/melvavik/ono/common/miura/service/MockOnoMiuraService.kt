/*
 * Simulates the Miura card terminal service: each protocol command is answered by sending store
 * actions through dispatch, and no device is involved. Public var flags pick the success, failure
 * or fallback branch of each command. When isUnitTesting is true, actions are sent at once and
 * branches are deterministic. Otherwise maybeDelayed and userInteraction send them later through
 * OnoSDK timers, and several outcomes are random or derived from inputs. startTransaction drives
 * the card flow: outside unit tests it first rewrites the flags from the amount, then picks tap,
 * insert, swipe or a failure, and doEMV, askForPin and the tip prompts continue from pinEntry and
 * tippingPair. Because all state lives in these mutable flags, tests must set them before calling
 * a command.
 */
package com.melvavik.ono.common.miura.service

import com.melvavik.ono.common.OnoSDK
import com.melvavik.ono.common.bluetooth.enums.BluetoothBondState
import com.melvavik.ono.common.bluetooth.models.BluetoothDevice
import com.melvavik.ono.common.bluetooth.store.BluetoothActions
import com.melvavik.ono.common.miura.OnoMiuraUtils
import com.melvavik.ono.common.miura.enums.MiuraDeviceStatus
import com.melvavik.ono.common.miura.enums.OnoMiuraButton
import com.melvavik.ono.common.miura.enums.OnoMiuraTransactionError
import com.melvavik.ono.common.miura.models.OnoMiuraBatteryStatus
import com.melvavik.ono.common.miura.models.OnoMiuraCardData
import com.melvavik.ono.common.miura.models.OnoMiuraDeviceCapability
import com.melvavik.ono.common.miura.models.OnoMiuraMPI
import com.melvavik.ono.common.miura.models.OnoMiuraOS
import com.melvavik.ono.common.miura.models.OnoMiuraP2PEStatus
import com.melvavik.ono.common.miura.models.OnoMiuraText
import com.melvavik.ono.common.miura.service.miura.IMiuraSDKService
import com.melvavik.ono.common.miura.service.miura.MiuraCommandType
import com.melvavik.ono.common.miura.store.MiuraActions
import com.melvavik.ono.common.miura.store.MiuraCommands
import com.melvavik.ono.common.models.SensitiveMap
import com.melvavik.ono.common.models.SensitiveString
import com.melvavik.ono.common.models.unaryMinus
import com.melvavik.ono.common.modules.terminal.TerminalActions.GotKeyCheckValues
import com.melvavik.ono.common.modules.terminal.TerminalActions.TerminalAvailable
import com.melvavik.ono.common.modules.terminal.TerminalActions.UpdateFinished
import com.melvavik.ono.common.modules.terminal.enums.Manufacturer
import com.melvavik.ono.common.modules.terminal.enums.TerminalModel
import com.melvavik.ono.common.modules.terminal.models.AvailableUpdate
import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.ono.common.modules.transaction.OnoTransactionUtils
import com.melvavik.ono.common.modules.transaction.TransactionActions
import com.melvavik.ono.common.modules.transaction.enums.CardPromptMode
import com.melvavik.ono.common.modules.transaction.enums.OnoCurrency
import com.melvavik.ono.common.modules.transaction.models.ErrorDetails
import com.melvavik.ono.common.modules.transaction.models.Unclassified
import com.melvavik.ono.common.queue.QueueCommand
import com.melvavik.ono.common.store.Action

/*
ONO Fake MPI (Miura Payment Interface).
*/
open class MockOnoMiuraService(
    dispatch: (Action) -> Unit,
    private val isUnitTesting: Boolean = true,
    private val deviceName: String = "Fake Device",
    private val dateTimeString: (String?.() -> String)? = null
) : OnoMiuraServiceProtocol(dispatch) {

    /**
     * Companion values are shared by every instance, so the card data here is the same base for
     * all mocks.
     */
    companion object {
        val terminal = Terminal(
            address = "terminalAddress:12:34",
            serialNumber = "serialNumber1234",
            manufacturer = Manufacturer.MIURA,
            model = TerminalModel.M010,
            isPaired = true
        )

        /**
         * Base data for the swipe path. startTransaction copies it and replaces only the track 2
         * service code, depending on the PIN, serviceCode and SWIPE_TO_CHIP settings.
         */
        val swipedCardData = OnoMiuraCardData(
            null,
            "mockAnswerToReset",
            trackData = SensitiveString("mockTrackData"),
            cardStatus = OnoMiuraCardData.OnoMiuraCardStatus(false, false, true, true, true, false),
            trackDataKSN = SensitiveString("mockTrackKSN"),
            plainTrack1Data = SensitiveString("mockPlainTrack1Data"),
            maskedTrack2Data = OnoMiuraCardData.OnoMiuraTrack2Data(
                null,
                false,
                SensitiveString("1234567890"),
                SensitiveString("12/30"),
                "901"
            )
        )

        /**
         * Only the first three card status flags change, passed by position (true, true, false).
         * Track data and every other field stay the same as the swiped card.
         */
        val insertedCardData = swipedCardData.copy(
            cardStatus = swipedCardData.cardStatus?.copy(true, true, false)
        )
    }

    val tag = OnoMiuraUtils.loggingTag("MockOnoMiuraService")

    /**
     * NFC_TO_CHIP makes a tap fail with a CONTACTLESS_INSERT error, and it answers the
     * insert-or-swipe prompt with inserted card data. CHIP_TO_SWIPE makes doEMV fail with an
     * MSR-allowed error, and it answers the swipe-only prompt with swiped data. SWIPE_TO_CHIP only
     * changes the swiped service code.
     */
    enum class FallbackMode {
        NFC_TO_CHIP,
        CHIP_TO_SWIPE,
        SWIPE_TO_CHIP,
    }

    /**
     * Read by connect: TERMINAL_HALF_PAIRED reports a device stuck pairing, and CONNECTION_FAILED
     * reports a failed connection.
     */
    enum class FailConnectionMode {
        CONNECTION_FAILED,
        TERMINAL_HALF_PAIRED
    }

    /**
     * Each fail* flag below switches its command from the success action to the matching failure
     * action. The flags are never reset by the service itself.
     */
    var failUpdate = false
    var failConnectionMode: FailConnectionMode? = null
    var failProcessArpc = false
    var failEmv = false
    /**
     * Service code used for a swiped card when no PIN is asked for. It is ignored while pinEntry
     * asks for a PIN, and when fallbackMode is SWIPE_TO_CHIP.
     */
    var serviceCode: Int? = null
    /**
     * When set, every startTransaction fails with this error after the amount setup and before any
     * card logic. It stays set for later calls.
     */
    var startTransactionError: OnoMiuraTransactionError? = null
    var cardSwiped = true
    var cardTapped = true
    var cardInserted = true
    /**
     * Makes enableCardDataEvents report an inserted card. In startTransaction's insert branch it
     * suppresses the CardData that would follow the contactless abort.
     */
    var startWitchCardInserted = false
    /**
     * Checked before any card flag, so an abort wins over tap, insert and swipe.
     */
    var abortBeforeCardPresentation = false
    /**
     * askForPin adds the PIN suffix to both authorization TLVs, emits the PIN events in
     * maybePinEntry and picks a PIN service code for swipes. pinEntryMode decides how askForPin
     * answers.
     */
    var pinEntry: MockingPinEntry? = null
    var failTextDisplayMessage = false
    var rkiUpdate: AvailableUpdate? = null
    /**
     * Outside unit tests, each read returns a new map with an extra "emv.cfg" entry, for example
     * {foo=bar, emv.cfg=ONO-9999.0.0}. The stored field keeps only what was assigned.
     */
    var pedConfig = mapOf(
        "foo" to "bar"
    )
        get() = if (isUnitTesting)
            field
        else
            field + ("emv.cfg" to "ONO-9999.0.0")
    var failGetPEDConfig = false
    var failP2peStatus = false
    /**
     * When true, a successful injectKeys resets p2peStatus to the same values it starts with,
     * undoing any changes a test made.
     */
    var updateP2PeStatusOnRkiSuccess = false
    var p2peStatus = OnoMiuraP2PEStatus(
        isInitialised = false,
        isPINReady = true,
        isCardDataReady = true
    )
    var failGetSoftwareInfo = false
    var failGetBatteryStatus = false
    var failGetBluetoothInfo = false
    var failGetDeviceCapabilities = false
    var failAbortingTransaction = false
    var dispatchBatteryStatusOnConnect = false
    var terminalSerialNo = "012-3456789"
    var terminalModel = TerminalModel.SHUTTLE
    var fallbackMode: FallbackMode? = null

    /**
     * The getter builds a new value on each read while a PIN is asked for, adding a fixed suffix.
     * The stored field never changes, so repeated reads do not stack the suffix.
     */
    var emvAuthorizationTLV: SensitiveString = SensitiveString("8a023030")
        get() = if (pinEntry?.askForPin == true) {
            SensitiveString(field.value + "DFAE040100DFAE050100")
        } else field

    var nfcAuthorizationTLV = SensitiveString("8a023030")
        get() = if (pinEntry?.askForPin == true) {
            SensitiveString(field.value + "DFAE040100DFAE050100")
        } else field

    /**
     * Sent back unchanged by processARPC on success.
     */
    var finalizationTlv = SensitiveString("E3FOO")

    /**
     * A non-null message makes getDeviceP2PEFiles report this exception and skip the progress and
     * file results.
     */
    var getP2peFilesErrorMessage: String? = null

    /**
     * A non-null message makes injectKeys fail with it after the write-progress action has already
     * been sent.
     */
    var keyInjectionFailureMessage: String? = null

    // Tipping
    var tippingPair = Pair(false, 0)
    /**
     * Sent as-is by enableKeypad. The tippingPair above holds "accept" as its first value and the
     * tip amount as its second; unit tests set it, and outside them doYouWantToTipPrompt writes
     * it.
     */
    var isKeypadEnabled = true
    /**
     * Test hook, called with the askForTipAmount arguments before any tip response is sent.
     */
    var onAskForTipCalled: ((Int, Int, Int, Int, Int, String) -> Unit)? = null

    /**
     * Nothing is ever queued here, so both queue-clearing calls have nothing to do.
     */
    override fun clearAllCommandFromQueue(reason: String) {}
    override fun clearCommandFromQueue(command: QueueCommand<IMiuraSDKService, MiuraCommandType>) {}

    /**
     * Reports one write step whose total is the map size plus one, so three RKI entries give a
     * total of 4.
     */
    override fun injectKeys(rkiResponseData: SensitiveMap) {
        dispatch(MiuraActions.WritingFileToPed("MockFileName.ext", 512, 1, rkiResponseData.valueMap.size + 1))

        // also returns its non-null receiver, so the run block executes only when no failure
        // message is set.
        keyInjectionFailureMessage?.also {
            dispatch(MiuraActions.AsyncProcessException(MiuraCommandType.TERMINAL_KEY_INJECTION, it))
        } ?: run {
            if (updateP2PeStatusOnRkiSuccess) {
                p2peStatus = OnoMiuraP2PEStatus(
                    isInitialised = false,
                    isPINReady = true,
                    isCardDataReady = true
                )
            }
            dispatch(MiuraActions.KeyInjectionSuccessful())
        }
    }

    /**
     * In unit tests, one progress step is reported. Otherwise a random 1–5 stepping over 1..20 is
     * used, then the fixed RkiFiles result follows in both cases.
     */
    override fun getDeviceP2PEFiles() {
        getP2peFilesErrorMessage?.also {
            dispatch(MiuraActions.AsyncProcessException(MiuraCommandType.TERMINAL_GET_P2PE_FILES, it))
        } ?: run {
            if (isUnitTesting) {
                dispatch(MiuraActions.GetFileProgress("MockFileName.ext", 99.9f, 1, 1))
            } else {
                val range = 1..20
                val step = (1..5).random()

                // With step 3 this yields 1,4,7,10,13,16,19, which means seven progress actions
                // indexed 0–6, each carrying a total of 7.
                val progressNumbers = range.step(step)

                progressNumbers.forEachIndexed { index, progress ->
                    dispatch(
                        MiuraActions.GetFileProgress(
                            "MockFileName_$index.ext", progress.toFloat(),
                            index, progressNumbers.count()
                        )
                    )
                }
            }
            dispatch(MiuraActions.RkiFiles(SensitiveMap(mapOf("foo" to "bar"))))
        }
    }

    /**
     * Built on every call, so serial and model values that connect changed are reported.
     */
    private fun deviceCapabilities() = listOf(
        OnoMiuraDeviceCapability(
            "Serial",
            terminalSerialNo
        ),
        OnoMiuraDeviceCapability(
            "Hardware",
            terminalModel.name
        )
    )

    /**
     * Outside unit tests, the model comes from the parity of the last serial character's code.
     * "serialNumber1234" ends in '4' (code 52, even), which gives M010. The serial must be
     * non-empty because last() throws on an empty string.
     */
    override fun connect(terminal: Terminal) {
        if (!isUnitTesting) {
            terminalModel = if (terminal.serialNumber.last().code % 2 == 0)
                TerminalModel.M010 else TerminalModel.SHUTTLE
            // Replaces as many trailing characters as the terminal serial has. "012-3456789" with
            // serial "1234" becomes "012-3451234". A serial longer than 11 characters does not
            // match, so the value is unchanged.
            terminalSerialNo =
                terminalSerialNo.replace(Regex(".{${terminal.serialNumber.length}}$"), terminal.serialNumber)
        }

        val isTesting = isUnitTesting

        // A failing mode keeps failing in unit tests; outside them it is cleared after one
        // failure. The success branch always stores a random failure mode, so the next connect
        // fails. Outside unit tests this makes connections alternate between success and failure.
        when (failConnectionMode) {
            FailConnectionMode.TERMINAL_HALF_PAIRED -> {
                failConnectionMode = failConnectionMode.takeIf { isTesting }
                dispatch(
                    BluetoothActions.DeviceIsPairing(
                        BluetoothDevice(
                            address = terminal.address,
                            name = "Miura 123456",
                            bondState = BluetoothBondState.STATE_PAIRING
                        )
                    )
                )
            }
            FailConnectionMode.CONNECTION_FAILED -> {
                failConnectionMode = failConnectionMode.takeIf { isTesting }
                dispatch(MiuraActions.TerminalConnectionFailed(null))
            }
            else -> {
                failConnectionMode = failConnectionMode.takeIf { isTesting }
                    ?: enumValues<FailConnectionMode>().random()
                dispatch(MiuraActions.TerminalConnected())
            }
        }
    }

    override fun disconnect() {
        dispatch(MiuraActions.TerminalDisconnected(null))
    }

    override fun transactionCompleted() {}
    override fun delaySetTerminalAvailable(terminal: Terminal) {
        dispatch(TerminalAvailable(terminal))
    }

    /**
     * Overwrites the fourth line, so the default name shows as "with Fake Device".
     */
    override fun idleSession(miuraText: OnoMiuraText) {
        displayText(miuraText.copy(forthLineMaxOf21Chars = "with $deviceName"))
    }

    /**
     * The display result is sent first. The fallback check then compares only the third line with
     * the prompt its mode expects. ZAR and 0 are used only to build that comparison text.
     */
    override fun displayText(miuraText: OnoMiuraText) {
        if (failTextDisplayMessage) dispatch(MiuraActions.TextDisplayFailed(miuraText))
        else dispatch(MiuraActions.TextDisplayedSuccessfully(miuraText))

        fallbackMode?.also {
            val fallbackMessage = when (it) {
                FallbackMode.NFC_TO_CHIP -> OnoMiuraText.presentCardPrompt(
                    CardPromptMode.INSERT_OR_SWIPE,
                    OnoCurrency.ZAR,
                    0L
                )
                FallbackMode.CHIP_TO_SWIPE -> OnoMiuraText.presentCardPrompt(
                    CardPromptMode.SWIPE_ONLY,
                    OnoCurrency.ZAR,
                    0L
                )
                else -> OnoMiuraText.presentCardPrompt(
                    CardPromptMode.INSERT_ONLY,
                    OnoCurrency.ZAR,
                    0L
                )
            }
            miuraText.thirdLineMaxOf21Chars?.also { textToDisplay ->
                if (textToDisplay == fallbackMessage.thirdLineMaxOf21Chars) {
                    // Reads the property again rather than it. SWIPE_TO_CHIP builds an insert-only
                    // prompt but sends nothing on a match.
                    when (fallbackMode) {
                        FallbackMode.NFC_TO_CHIP -> dispatch(MiuraActions.CardData(insertedCardData))
                        FallbackMode.CHIP_TO_SWIPE -> dispatch(MiuraActions.CardData(swipedCardData))
                        else -> {}
                    }
                }
            } ?: print("ignored")
        }
    }

    /**
     * AwaitingCard is sent at once. Everything else runs 3 s later outside unit tests, in this
     * order: amount setup, start error, one-shot override, abort, tap, insert, swipe, then a
     * random failure.
     */
    override fun startTransaction(transactionAmount: Long, transactionCurrency: OnoCurrency, cardPresentationMode: CardPromptMode) {
        dispatch(TransactionActions.AwaitingCard())
        maybeDelayed(3) {

            // Runs before the checks below, so this amount's card, PIN and fallback flags decide
            // the current call.
            if (!isUnitTesting) {
                setupTransactionFlowForAmount(transactionAmount, cardPresentationMode)
            }

            startTransactionError?.also {
                dispatch(MiuraActions.StartTransactionFailed(cardPresentationMode, it))
                return@maybeDelayed
            }

            // The override is cleared before it is sent, so only the next transaction uses it. In
            // TAP_INSERT_SWIPE mode the contactless abort is sent first, as a real insert would
            // do.
            if (overrideNextCardData != null) {
                val overrideCardData = overrideNextCardData!!
                overrideNextCardData = null

                if (cardPresentationMode == CardPromptMode.TAP_INSERT_SWIPE) {
                    dispatch(MiuraActions.StartTransactionFailed(cardPresentationMode, OnoMiuraTransactionError.CONTACTLESS_ABORT_BY_CARD_INSERT))
                }
                dispatch(MiuraActions.CardData(overrideCardData))
                return@maybeDelayed
            }

            if (abortBeforeCardPresentation) {
                // Calls this class's own abortTransaction, so failAbortingTransaction decides
                // between TransactionAborted and UnableToAbortTransaction.
                abortTransaction(Unclassified.Unknown(-"Mock abort because abortBeforeCardPresentation=$abortBeforeCardPresentation"), false)
            } else if (cardTapped && cardPresentationMode.canTapCard()) {
                // The error is chosen at random among those whose names start with
                // CONTACTLESS_INSERT, ignoring case. Inserted card data then comes through
                // displayText's fallback prompt.
                if (fallbackMode == FallbackMode.NFC_TO_CHIP) {
                    dispatch(
                        MiuraActions.StartTransactionFailed(
                            cardPresentationMode,
                            OnoMiuraTransactionError.values().filter { it.name.startsWith("CONTACTLESS_INSERT", true) }.random()
                        )
                    )
                } else {
                    dispatch(MiuraActions.CardTapped(nfcAuthorizationTLV))
                }
            } else if (cardInserted && cardPresentationMode.canInsertCard()) {
                // Both branches report the contactless abort. Only the second one follows it with
                // inserted card data; otherwise enableCardDataEvents supplies it.
                if (startWitchCardInserted) {
                    dispatch(MiuraActions.StartTransactionFailed(cardPresentationMode, OnoMiuraTransactionError.CONTACTLESS_ABORT_BY_CARD_INSERT))
                } else {
                    dispatch(MiuraActions.StartTransactionFailed(cardPresentationMode, OnoMiuraTransactionError.CONTACTLESS_ABORT_BY_CARD_INSERT))
                    dispatch(MiuraActions.CardData(insertedCardData))
                }
            } else if (cardSwiped && cardPresentationMode.canSwipeCard()) {
                // Shuffles 901..907 and keeps the first code that OnoTransactionUtils says needs a
                // PIN. If none qualifies, the service code becomes null.
                val pinCardData: OnoMiuraCardData? = pinEntry?.takeIf { it.askForPin }?.let {
                    val servicePinCode = (901..907).shuffled().firstOrNull {
                        OnoTransactionUtils.shouldAskForPin(it.toString())
                    }?.toString()
                    return@let swipedCardData.copy(
                        plainTrack2Data = swipedCardData.plainTrack2Data?.copy(
                            serviceCode = servicePinCode
                        ),
                        maskedTrack2Data = swipedCardData.maskedTrack2Data?.copy(
                            serviceCode = servicePinCode
                        )
                    )
                }
                // A PIN-driven service code wins, then the configured serviceCode, then the
                // unchanged base card.
                var simulatedCardData: OnoMiuraCardData = pinCardData ?: serviceCode?.let { transactionServiceCode ->
                    swipedCardData.copy(
                        plainTrack2Data = swipedCardData.plainTrack2Data?.copy(
                            serviceCode = transactionServiceCode.toString()
                        ),
                        maskedTrack2Data = swipedCardData.maskedTrack2Data?.copy(
                            serviceCode = transactionServiceCode.toString()
                        )
                    )
                } ?: swipedCardData

                // This replaces any earlier choice and starts from the base card. One random digit
                // replaces every '9', so 909 becomes either 202 or 606. The value is "200" when
                // there is no plain service code.
                if (fallbackMode == FallbackMode.SWIPE_TO_CHIP) {
                    // Swiped chip card: service code starting with 2 or 6
                    val newServiceCode = swipedCardData.plainTrack2Data?.serviceCode?.replace('9', setOf('2', '6').random()) ?: "200"
                    simulatedCardData = swipedCardData.copy(
                        plainTrack2Data = swipedCardData.plainTrack2Data?.copy(
                            serviceCode = newServiceCode
                        ),
                        maskedTrack2Data = swipedCardData.maskedTrack2Data?.copy(
                            serviceCode = newServiceCode
                        )
                    )
                }

                // In TAP_INSERT_SWIPE mode a swipe first ends the contactless read, then the card
                // data follows.
                if (cardPresentationMode == CardPromptMode.TAP_INSERT_SWIPE) {
                    dispatch(MiuraActions.StartTransactionFailed(cardPresentationMode, OnoMiuraTransactionError.CONTACTLESS_ABORT_BY_SWIPE))
                }

                dispatch(MiuraActions.CardData(simulatedCardData))
            } else {
                // No card to present: fail with a random start error
                val transactionError = OnoMiuraTransactionError.values()
                    .subtract(
                        setOf(
                            OnoMiuraTransactionError.USER_CANCELLED,
                            OnoMiuraTransactionError.CONTACTLESS_ABORT_BY_SWIPE,
                            OnoMiuraTransactionError.CONTACTLESS_ABORT_BY_CARD_INSERT
                        )
                    )
                    .random()

                dispatch(MiuraActions.StartTransactionFailed(cardPresentationMode, transactionError))
            }
        }
    }

    /**
     * Outside unit tests, amounts divisible by 20 (4000 cents, for example) first report
     * application selection and start the PIN events at 2000 ms. The arguments are evaluated
     * before userInteraction runs, so PIN events are scheduled or sent before CardInserted.
     */
    override fun doEMV(transactionAmount: Long, transactionCurrency: OnoCurrency) {
        if (failEmv) {
            dispatch(MiuraActions.EmvFailed(OnoMiuraTransactionError.NO_SMARTCARD_IN_SLOT))
        } else if (fallbackMode == FallbackMode.CHIP_TO_SWIPE) {
            dispatch(
                MiuraActions.EmvFailed(
                    transactionError = setOf(
                        OnoMiuraTransactionError.CARD_READ_ERROR_MSR_ALLOWED,
                        OnoMiuraTransactionError.UNSUPPORTED_CARD_MSR_ALLOWED
                    ).random()
                )
            )
        } else if (!isUnitTesting && transactionAmount % 20L == 0L) {
            dispatch(
                MiuraActions.DeviceStatusChange(
                    MiuraDeviceStatus.ApplicationSelection,
                    "Mock: onReader EmvApplicationSelection"
                )
            )
            // With a PIN, entry finishes at 2000 + 2500 = 4500 ms, which becomes the CardInserted
            // delay. Without a PIN, maybePinEntry returns 0 and CardInserted is scheduled with a 0
            // ms delay.
            userInteraction(MiuraActions.CardInserted(emvAuthorizationTLV), maybePinEntry(2000L))
        } else {
            userInteraction(MiuraActions.CardInserted(emvAuthorizationTLV), maybePinEntry())
        }
    }

    override fun processARPC(arpc: SensitiveString) {
        if (failProcessArpc)
            // Any error value may be chosen at random, including those unrelated to ARPC.
            dispatch(MiuraActions.ArpcFailed(OnoMiuraTransactionError.values().random()))
        else
            dispatch(MiuraActions.ArpcProcessResult(finalizationTlv))
    }

    override fun getBatteryStatus() {
        if (failGetBatteryStatus)
            dispatch(MiuraActions.GetBatteryStatusFailed("mocked failure"))
        else
            dispatch(MiuraActions.BatteryStatusInfo(batteryStatus))
    }

    override fun getBluetoothInfo() {
        if (failGetBluetoothInfo)
            dispatch(MiuraActions.GetBluetoothInfoFailed("mocked failure"))
        else
            dispatch(MiuraActions.BluetoothInfo(mapOf()))
    }

    override fun getDeviceCapabilities() {
        if (failGetDeviceCapabilities) {
            dispatch(MiuraActions.GetDeviceCapabilitiesFailed("mocked failure"))
        } else {
            // Can send a battery report just before the capabilities, for flows that expect one
            // during connect.
            if (dispatchBatteryStatusOnConnect) dispatch(MiuraActions.BatteryStatusInfo(batteryStatus))
            dispatch(MiuraActions.DeviceCapabilities(deviceCapabilities()))
        }
    }

    override fun getP2PEStatus(isKeyInjectionVerification: Boolean) {
        if (failP2peStatus)
            dispatch(MiuraActions.GetP2PEStatusFailed("mocked failure", isKeyInjectionVerification))
        else
            dispatch(MiuraActions.P2PEStatusInfo(p2peStatus, isKeyInjectionVerification))
    }

    override fun getPEDConfig() {
        if (failGetPEDConfig)
            dispatch(MiuraActions.GetPEDConfigFailed("mocked failure"))
        else
            dispatch(MiuraActions.PEDConfigInfo(pedConfig))
    }

    /**
     * Does nothing unless rkiUpdate is set. Otherwise status checks restart first, then the update
     * result is passed on unchanged.
     */
    override fun rkiFinished(wasSuccessful: Boolean, errorMessage: String?) {
        rkiUpdate?.also {
            dispatch(MiuraActions.RestartTerminalStatusChecks())
            dispatch(UpdateFinished(it, wasSuccessful, errorMessage, Manufacturer.MIURA))
        }
    }

    override fun getSoftwareInfo() {
        if (failGetSoftwareInfo)
            dispatch(MiuraActions.GetSoftwareInfoFailed("mocked failure"))
        else {
            // Fixed OS and MPI names and versions are always reported.
            dispatch(
                MiuraActions.SoftwareInfo(
                    OnoMiuraOS(
                        "M000-TESTOS",
                        "7-15"
                    ),
                    OnoMiuraMPI(
                        "M000-MPI",
                        "1-58"
                    )
                )
            )
        }
    }

    /**
     * The error details and finalize flag are ignored; only failAbortingTransaction changes the
     * outcome.
     */
    override fun abortTransaction(errorDetails: ErrorDetails, finalizeTransaction: Boolean) {
        if (failAbortingTransaction)
            dispatch(MiuraActions.UnableToAbortTransaction())
        else
            dispatch(MiuraActions.TransactionAborted())
    }

    override fun askForPin(
        transactionAmount: Long,
        transactionCurrency: OnoCurrency,
        onoMiuraCardData: OnoMiuraCardData,
        topLineLabel: String
    ) {
        // A null pinEntry, a null mode and MACHINE_ERROR all end in PinEntryFailed. CANCELLED and
        // TIMES_OUT share one action. IGNORE only logs, so no answer is ever sent.
        when (pinEntry?.pinEntryMode) {
            null -> dispatch(MiuraActions.PinEntryFailed("Mock PinEntry Error"))
            MockingPinEntry.PinEntryMode.PIN_ENTERED -> userInteraction(
                MiuraActions.PinDataProvided(
                    SensitiveString("MockPinData"),
                    SensitiveString("MockPinKSN")
                )
            )
            MockingPinEntry.PinEntryMode.BY_PASSED -> userInteraction(MiuraActions.BypassPinEntry())
            MockingPinEntry.PinEntryMode.CANCELLED, MockingPinEntry.PinEntryMode.TIMES_OUT -> userInteraction(MiuraActions.PinEntryCancelledOrTimeout())
            MockingPinEntry.PinEntryMode.IGNORE -> println("${OnoMiuraUtils.loggingTag("MockOnoMiuraService")} Ignoring PIN entry request")
            else -> dispatch(MiuraActions.PinEntryFailed("Mock PinEntry Error"))
        }
    }

    /**
     * Success is the inverse of failUpdate. When finishUpdateAutomatically is false, nothing is
     * sent and the update never finishes.
     */
    override fun performUpdate(availableUpdate: AvailableUpdate, os: OnoMiuraOS?) {
        if (finishUpdateAutomatically) {
            dispatch(
                UpdateFinished(availableUpdate, !failUpdate, null, Manufacturer.MIURA)
            )
        }
    }

    override fun doYouWantToTipPrompt(promptMessage: OnoMiuraText) {

        if (isUnitTesting) {
            when (tippingPair.first) {
                true -> dispatch(MiuraActions.KeyPressed(OnoMiuraButton.ACCEPT_BUTTON))
                else -> dispatch(MiuraActions.KeyPressed(OnoMiuraButton.CANCEL_BUTTON))
            }
            return
        }

        promptMessage.topLineMaxOf21Chars?.split(" ")?.let {
            it.last().toDouble().toLong()
        }?.let {
            when {
                it % 2 == 0L -> userInteraction(MiuraActions.KeyPressed(OnoMiuraButton.CANCEL_BUTTON))
                else -> {
                    tippingPair = Pair(true, it.toInt())
                    userInteraction(MiuraActions.KeyPressed(OnoMiuraButton.ACCEPT_BUTTON))
                }
            }
        } ?: userInteraction(MiuraActions.KeyPressed(OnoMiuraButton.CANCEL_BUTTON))
    }

    /**
     * Unit tests map tippingPair.second: a positive value enters that amount, 0 cancels, and a
     * negative value reports an exception. Otherwise the remainder mod 3 decides: 15 gives 0, a
     * random tip of 100–10000 in steps of 100; 7 gives 1, a delayed cancel; 11 gives 2, an
     * immediate internal error.
     */
    override fun askForTipAmount(
        topLinePromptIndex: Int,
        secondLinePromptIndex: Int,
        thirdLinePromptIndex: Int,
        maxNumIntDigits: Int,
        numFractalDigits: Int,
        numberPlaceHolder: String
    ) {

        onAskForTipCalled?.invoke(topLinePromptIndex, secondLinePromptIndex, thirdLinePromptIndex, maxNumIntDigits, numFractalDigits, numberPlaceHolder)

        if (isUnitTesting) {
            when {
                (tippingPair.second > 0) -> dispatch(MiuraActions.TipAmountEntered(tippingPair.second))
                (tippingPair.second == 0) -> dispatch(MiuraActions.KeyPressed(OnoMiuraButton.CANCEL_BUTTON))
                else -> dispatch(MiuraActions.AsyncProcessException(MiuraCommandType.TIP_AMOUNT_ENTRY, "Miura Error: The tip amount is negative"))
            }
            return
        }

        when ((tippingPair.second % 3)) {
            0 -> userInteraction(MiuraActions.TipAmountEntered((1..100).random() * 100))
            1 -> userInteraction(MiuraActions.AsyncProcessException(MiuraCommandType.TIP_AMOUNT_ENTRY, "Mock: The cardholder cancelled the tip amount entry screen"))
            else -> dispatch(MiuraActions.AsyncProcessException(MiuraCommandType.TIP_AMOUNT_ENTRY, "Mock: Card Machine InternalError"))
        }
    }

    override fun enableKeypad() {
        dispatch(MiuraActions.KeypadStatus(isKeypadEnabled))
    }

    /**
     * Without an inserted card, a card status with default values is sent.
     */
    override fun enableCardDataEvents() {
        if (startWitchCardInserted)
            dispatch(MiuraActions.CardData(insertedCardData))
        else
            dispatch(
                MiuraActions.CardData(
                    OnoMiuraCardData(
                        cardStatus = OnoMiuraCardData.OnoMiuraCardStatus()
                    )
                )
            )
    }

    override fun unregisterDeviceConnectionListeners() {}

    /**
     * Counts how many times delayGetDeviceBatteryStatus will ask again. Each call with a positive
     * count sends GetBatteryStatusInfo at once and decrements it, so 2 allows two re-polls.
     * delayInSeconds is not used.
     */
    var delayCheckBatteryStatusResponses = 0

    var batteryStatus = OnoMiuraBatteryStatus(0, 10)

    override fun delayGetDeviceBatteryStatus(delayInSeconds: Int) {
        if (delayCheckBatteryStatusResponses > 0) {
            delayCheckBatteryStatusResponses--
            dispatch(MiuraCommands.GetBatteryStatusInfo())
        }
    }

    // Simulates the PIN entry events and returns when the entry completes (0 when no PIN is asked for)
    private fun maybePinEntry(startAfterTimeMs: Long = 0): Long {
        // Events start at startAfterTimeMs: one prompt, four digits at 500 ms intervals, then OK
        // and completion together at +2500. Starting at 0 gives a result of 2500, a delay counted
        // from now.
        var pinEntryMillisDelay = 0L
        if (pinEntry?.askForPin == true) {
            val maybePinDeviceStatus = MiuraDeviceStatus.PinEntryEvent
            userInteraction(MiuraActions.DeviceStatusChange(maybePinDeviceStatus, "Enter PIN"), startAfterTimeMs)
            userInteraction(MiuraActions.DeviceStatusChange(maybePinDeviceStatus, "PIN Digit entered"), startAfterTimeMs + 500)
            userInteraction(MiuraActions.DeviceStatusChange(maybePinDeviceStatus, "PIN Digit entered"), startAfterTimeMs + 1000)
            userInteraction(MiuraActions.DeviceStatusChange(maybePinDeviceStatus, "PIN Digit entered"), startAfterTimeMs + 1500)
            userInteraction(MiuraActions.DeviceStatusChange(maybePinDeviceStatus, "PIN Digit entered"), startAfterTimeMs + 2000)
            pinEntryMillisDelay = startAfterTimeMs + 2500
            userInteraction(MiuraActions.DeviceStatusChange(maybePinDeviceStatus, "Ok pressed"), pinEntryMillisDelay)
            userInteraction(MiuraActions.DeviceStatusChange(maybePinDeviceStatus, "PIN entry complete"), pinEntryMillisDelay)
        }
        return pinEntryMillisDelay
    }

    override fun showIdleTextAfterMillis(timeMillis: Long) {
        // Any positive delay sends IdleSession at once, whatever its length. Zero or negative
        // sends nothing.
        if (timeMillis > 0) {
            dispatch(MiuraCommands.IdleSession())
        }
    }

    var finishUpdateAutomatically = true

    var reconnectAfterHardReset = true
    /**
     * Sends one of the two lists in its given order, chosen by reconnectAfterHardReset; no reset
     * is simulated.
     */
    override fun hardResetAndReconnectDevice(dispatchOnReconnect: List<Action>, dispatchOnDisconnected: List<Action>) {
        when {
            reconnectAfterHardReset -> dispatchOnReconnect.forEach { dispatch(it) }
            else -> dispatchOnDisconnected.forEach { dispatch(it) }
        }
    }

    override fun getKeyCheckValues() {
        dispatch(GotKeyCheckValues(mapOf()))
    }

    /**
     * Outside unit tests, the action is sent after a random 2–5 s delay by default. Unit tests
     * send it at once and ignore delayMs.
     */
    private fun userInteraction(action: Action, delayMs: Long = (2000L..5000L).random()) {
        if (isUnitTesting) dispatch(action) else OnoSDK.timerFactory().startTimer(delayMs) { dispatch(action) }
    }

    /**
     * askForPin controls whether a PIN is involved at all. pinEntryMode controls only askForPin's
     * answer and may be null.
     */
    class MockingPinEntry constructor(val askForPin: Boolean, val pinEntryMode: PinEntryMode? = null) {
        enum class PinEntryMode {
            PIN_ENTERED, BY_PASSED, CANCELLED, TIMES_OUT, MACHINE_ERROR, IGNORE
        }
    }

    /**
     * One-shot card data that startTransaction sends ahead of all card flags, after any start
     * error.
     */
    var overrideNextCardData: OnoMiuraCardData? = null

    /**
     * Called only for amounts up to 2000, giving swipe up to 500, tap 501–1000 and insert
     * 1001–2000. Like the other CVM helpers, it leaves fallbackMode unchanged, so a mode set by an
     * earlier 8001–10000 amount remains in effect.
     */
    private fun setupTransactionFlowForAmountNoCVM(service: MockOnoMiuraService, amountInCents: Long) {
        // No PIN asked for
        service.pinEntry = MockingPinEntry(askForPin = false)

        if (amountInCents <= 500) {
            service.cardTapped = false
            service.cardInserted = false
            service.cardSwiped = true
        } else if (amountInCents <= 1000) {
            service.cardTapped = true
            service.cardInserted = false
            service.cardSwiped = false
        } else {
            service.cardTapped = false
            service.cardInserted = true
            service.cardSwiped = false
        }
    }

    /**
     * No PIN asked for; swipe up to 2500, tap up to 3000, insert above.
     * */
    private fun setupTransactionFlowForAmountSignatureCVM(service: MockOnoMiuraService, amountInCents: Long) {
        // Called for amounts 2001–4000, so the ranges are swipe 2001–2500, tap 2501–3000 and
        // insert 3001–4000.
        service.pinEntry = MockingPinEntry(askForPin = false)
        if (amountInCents <= 2500) {
            service.cardTapped = false
            service.cardInserted = false
            service.cardSwiped = true
        } else if (amountInCents <= 3000) {
            service.cardTapped = true
            service.cardInserted = false
            service.cardSwiped = false
        } else {
            service.cardTapped = false
            service.cardInserted = true
            service.cardSwiped = false
        }
    }

    /**
     * A PIN is asked for and entered; swipe up to 4500, tap up to 5000, insert above.
     * */
    private fun setupTransactionFlowForAmountPinCVM(service: MockOnoMiuraService, amountInCents: Long) {
        // Called for amounts 4001–6000, so 4500 cents is swiped with a PIN, which also gives the
        // swipe a PIN-requiring service code.
        service.pinEntry = MockingPinEntry(askForPin = true, pinEntryMode = MockingPinEntry.PinEntryMode.PIN_ENTERED)
        if (amountInCents <= 4500) {
            service.cardTapped = false
            service.cardInserted = false
            service.cardSwiped = true
        } else if (amountInCents <= 5000) {
            service.cardTapped = true
            service.cardInserted = false
            service.cardSwiped = false
        } else {
            service.cardTapped = false
            service.cardInserted = true
            service.cardSwiped = false
        }
    }

    /**
     * A PIN is asked for and entered; swipe up to 6500, tap up to 7000, insert above.
     * */
    private fun setupTransactionFlowForAmountPinAndSignatureCVM(service: MockOnoMiuraService, amountInCents: Long) {
        // Called for amounts 6001–8000. The flags set are the same as in the PIN-only helper; only
        // the amount ranges differ.
        service.pinEntry = MockingPinEntry(askForPin = true, pinEntryMode = MockingPinEntry.PinEntryMode.PIN_ENTERED)

        if (amountInCents <= 6500) {
            service.cardTapped = false
            service.cardInserted = false
            service.cardSwiped = true
        } else if (amountInCents <= 7000) {
            service.cardTapped = true
            service.cardInserted = false
            service.cardSwiped = false
        } else {
            service.cardTapped = false
            service.cardInserted = true
            service.cardSwiped = false
        }
    }

    /**
     * All three card flags are on, so the tap branch runs first when the prompt mode allows it,
     * and then it fails under NFC_TO_CHIP. The amount is not used.
     */
    private fun setupTransactionFlowForAmountNfcFallback(service: MockOnoMiuraService, amountInCents: Long) {
        service.fallbackMode = FallbackMode.NFC_TO_CHIP
        service.cardTapped = true
        service.cardInserted = true
        service.cardSwiped = true
    }

    /**
     * With tap off, the insert branch runs and sends inserted card data; doEMV then fails with an
     * MSR-allowed error to force the swipe. pinEntry keeps its previous value.
     */
    private fun setupTransactionFlowForAmountChipFallback(service: MockOnoMiuraService, amountInCents: Long) {
        service.fallbackMode = FallbackMode.CHIP_TO_SWIPE
        service.cardTapped = false
        service.cardInserted = true
        service.cardSwiped = true
    }

    /**
     * Sets up card presentation, PIN entry and fallback behaviour from the transaction amount in cents.
     */
    private fun setupTransactionFlowForAmount(amountInCents: Long, cardPresentationMode: CardPromptMode) {
        // The amount bands are checked in ascending order, so the first matching upper bound wins.
        // 9500 cents, for example, selects the chip-to-swipe fallback. cardPresentationMode does
        // not affect the choice.
        when {
            amountInCents <= 2000 -> {
                // No card verification
                setupTransactionFlowForAmountNoCVM(service = this, amountInCents = amountInCents)
            }
            amountInCents <= 4000 -> {
                // Signature card verification
                setupTransactionFlowForAmountSignatureCVM(service = this, amountInCents = amountInCents)
            }
            amountInCents <= 6000 -> {
                // PIN card verification
                setupTransactionFlowForAmountPinCVM(service = this, amountInCents = amountInCents)
            }
            amountInCents <= 8000 -> {
                // PIN and signature card verification
                setupTransactionFlowForAmountPinAndSignatureCVM(service = this, amountInCents = amountInCents)
            }
            amountInCents <= 9000 -> {
                // Tap fails and asks for the card to be inserted
                setupTransactionFlowForAmountNfcFallback(service = this, amountInCents = amountInCents)
            }
            amountInCents <= 10000 -> {
                setupTransactionFlowForAmountChipFallback(service = this, amountInCents = amountInCents)
            }
            else -> {
                // PIN entered; tap up to 500000, swipe up to 1000000, insert above
                fallbackMode = null
                pinEntry = MockingPinEntry(askForPin = true, pinEntryMode = MockingPinEntry.PinEntryMode.PIN_ENTERED)

                // This band alone clears fallbackMode. 800000 cents, for example, is swiped with a
                // PIN.
                if (amountInCents <= 500000) {
                    cardTapped = true
                    cardInserted = false
                    cardSwiped = false
                } else if (amountInCents <= 1000000) {
                    cardTapped = false
                    cardInserted = false
                    cardSwiped = true
                } else {
                    cardTapped = false
                    cardInserted = true
                    cardSwiped = false
                }
            }
        }
    }

    /**
     * Unit tests run the block at once. Otherwise it runs on an OnoSDK timer after the given
     * number of seconds, turned into milliseconds.
     */
    private fun maybeDelayed(seconds: Int, delayedFunction: () -> Unit) {
        when (isUnitTesting) {
            true -> delayedFunction()
            else -> OnoSDK.timerFactory().startTimer(seconds * 1000L, delayedFunction)
        }
    }
}
