package com.melvavik.ono.common.miura.store

import com.melvavik.ono.common.miura.OnoMiuraStatusMessages
import com.melvavik.ono.common.miura.enums.MiuraConnectionStatus
import com.melvavik.ono.common.miura.enums.MiuraDeviceStatus
import com.melvavik.ono.common.miura.enums.OnoMiuraTransactionError
import com.melvavik.ono.common.miura.enums.OnoMiuraTransactionStep
import com.melvavik.ono.common.miura.models.OnoMiuraDeviceCapability
import com.melvavik.ono.common.miura.models.OnoMiuraText
import com.melvavik.ono.common.miura.service.miura.MiuraCommandType
import com.melvavik.ono.common.miura.store.MiuraActions.ArpcFailed
import com.melvavik.ono.common.miura.store.MiuraActions.ArpcProcessResult
import com.melvavik.ono.common.miura.store.MiuraActions.AsyncProcessException
import com.melvavik.ono.common.miura.store.MiuraActions.CardSwiped
import com.melvavik.ono.common.miura.store.MiuraActions.DeviceStatusChange
import com.melvavik.ono.common.miura.store.MiuraActions.EmvFailed
import com.melvavik.ono.common.miura.store.MiuraActions.GetBatteryStatusFailed
import com.melvavik.ono.common.miura.store.MiuraActions.GetDeviceCapabilitiesFailed
import com.melvavik.ono.common.miura.store.MiuraActions.GetP2PEStatusFailed
import com.melvavik.ono.common.miura.store.MiuraActions.PinDataProvided
import com.melvavik.ono.common.miura.store.MiuraActions.PinEntryCancelledOrTimeout
import com.melvavik.ono.common.miura.store.MiuraActions.RkiFiles
import com.melvavik.ono.common.miura.store.MiuraActions.TerminalConnectionFailed
import com.melvavik.ono.common.miura.store.MiuraActions.TerminalDisconnected
import com.melvavik.ono.common.miura.store.MiuraActions.TipRequestAborted
import com.melvavik.ono.common.miura.store.MiuraCommands.AskForPin
import com.melvavik.ono.common.miura.store.MiuraCommands.DisplayText
import com.melvavik.ono.common.miura.store.MiuraCommands.GetP2PEStatusInfo
import com.melvavik.ono.common.modules.terminal.TerminalActions.RkiFailed
import com.melvavik.ono.common.modules.terminal.TerminalActions.RkiServerRequest
import com.melvavik.ono.common.modules.terminal.TerminalCommands.GetKeyCheckValues
import com.melvavik.ono.common.modules.terminal.TerminalCommands.GetRkiData
import com.melvavik.ono.common.modules.terminal.TerminalCommands.ProcessRkiServerResponse
import com.melvavik.ono.common.modules.terminal.enums.Manufacturer
import com.melvavik.ono.common.modules.transaction.TransactionActions.AuthorizationData
import com.melvavik.ono.common.modules.transaction.TransactionActions.AwaitingEMVSelection
import com.melvavik.ono.common.modules.transaction.TransactionActions.AwaitingPinEntry
import com.melvavik.ono.common.modules.transaction.TransactionActions.CardPresented
import com.melvavik.ono.common.modules.transaction.TransactionActions.ChipCardSwiped
import com.melvavik.ono.common.modules.transaction.TransactionActions.EMVAppSelectedOnReader
import com.melvavik.ono.common.modules.transaction.TransactionActions.FinalizationTLV
import com.melvavik.ono.common.modules.transaction.TransactionActions.PinDigitEntered
import com.melvavik.ono.common.modules.transaction.TransactionActions.TransactionCancelled
import com.melvavik.ono.common.modules.transaction.TransactionActions.TransactionErrorOccurred
import com.melvavik.ono.common.modules.transaction.TransactionActions.TransactionFallback
import com.melvavik.ono.common.modules.transaction.TransactionActions.TransactionProcessing
import com.melvavik.ono.common.modules.transaction.TransactionCommands.SignatureRequired
import com.melvavik.ono.common.modules.transaction.TransactionCommands.SubmitArpc
import com.melvavik.ono.common.modules.transaction.TransactionCommands.SubmitSignature
import com.melvavik.ono.common.modules.transaction.enums.CardPromptMode
import com.melvavik.ono.common.modules.transaction.enums.PresentationMode
import com.melvavik.ono.common.modules.transaction.models.TerminalError
import com.melvavik.ono.common.modules.transaction.models.TransactionErrorDetails.TransactionInfoMissing
import com.melvavik.ono.common.store.StateMachine
import com.melvavik.ono.common.store.StateMachineResult
import com.melvavik.ono.common.utils.Messages.Error

class MiuraStateMachine : StateMachine<MiuraStateMachine.MiuraData> {

  private fun handleAsyncException(
    state: MiuraData,
    action: AsyncProcessException,
  ) = when (action.failedProcessID) {
    // Connection-phase command failures count as a failed connection only while the status is
    // still in connectingSteps. A late failure of the same command goes to unhandledAction
    // instead.
    MiuraCommandType.CONNECT_TERMINAL,
    MiuraCommandType.GET_PED_CONFIG,
    MiuraCommandType.GET_SOFTWARE_INFO,
    MiuraCommandType.GET_BLUETOOTH_INFO,
    -> if (state.connectionData.connectionStatus in MiuraConnectionStatus.connectingSteps)
      StateMachineResult(state, listOf(TerminalConnectionFailed(action.failureReason)))
    else
      unhandledAction(state, action)
    
    // A failed tip prompt drops transactionData, so no later event can act on the aborted tip.
    MiuraCommandType.DO_YOU_WANT_TO_TIP,
    MiuraCommandType.TIP_AMOUNT_ENTRY,
    -> StateMachineResult(
      state.copy(transactionData = null),
      listOf(TipRequestAborted(action.failureReason))
    )
    
    MiuraCommandType.DISCONNECT_TERMINAL -> StateMachineResult(
      newState  = state,
      actions = listOf(TerminalDisconnected(action.failureReason))
    )
    
    MiuraCommandType.GET_DEVICE_CAPABILITIES -> StateMachineResult(
      state, listOf(GetDeviceCapabilitiesFailed(action.failureReason))
    )
    
    MiuraCommandType.GET_BATTERY_STATUS -> StateMachineResult(
      state, listOf(GetBatteryStatusFailed(action.failureReason))
    )
    
    // The flag is true only when the failure comes after connecting, so a P2PE check failing
    // during connection is reported apart from one failing on a connected terminal.
    MiuraCommandType.GET_P2PE_STATUS -> StateMachineResult(
      state, listOf(GetP2PEStatusFailed(
      action.failureReason, state.connectionData.connectionStatus !in MiuraConnectionStatus.connectingSteps
    )))
    
    // Either key-injection stage failing shows the failure text on the reader and then reports
    // RkiFailed with the same reason.
    MiuraCommandType.TERMINAL_KEY_INJECTION,
    MiuraCommandType.TERMINAL_GET_P2PE_FILES,
    -> StateMachineResult(
      newState = state,
      actions = listOf(
        DisplayText(OnoMiuraText.RKI_KEY_INJECTION_FAILED),
        RkiFailed(action.failureReason),
      )
    )
    
    else -> unhandledAction(state, action)
  }
  
  /**
   * After keys are injected, the P2PE status is read again to verify them; skipTransition is set
   * on that request.
   */
  private fun successKeyInjection(
    state: MiuraData
  )= StateMachineResult(
    newState = state,
    listOf(
      DisplayText(OnoMiuraText.RKI_KEY_INJECTION_VERIFICATION),
      GetP2PEStatusInfo(skipTransition = true),
    )
  )
  
  /**
   * Names match case-insensitively and the first match wins, with its value trimmed. For example,
   * a capability "Model" with value " M020 " gives "M020" when looked up as "model". The result is
   * null when nothing matches or the matched value is null.
   */
  internal fun getCapabilityValue(deviceCapabilities: List<OnoMiuraDeviceCapability>, capabilityName: String) = deviceCapabilities
    .filter { capabilityName.equals(it.name, true) }
    .map { it.value?.trim() }
    .firstOrNull()
  
  private fun injectKeys(
    state: MiuraData,
    action: ProcessRkiServerResponse
  ) = givenIsMiuraTerminal(action.terminal, state) {
    StateMachineResult(
      newState = state,
      actions = listOf(MiuraCommands.InjectKeys(action.rkiServerResponse))
    )
  }
  
  private fun processRkiFiles(
    state: MiuraData,
    action: RkiFiles
  ) = StateMachineResult(
    newState = state,
    listOf(
      DisplayText(OnoMiuraText.RKI_REQUEST_KEYS),
      RkiServerRequest(action.rkiRequestData)
    )
  )
  
  private fun handleGetKeyCheckValues(
    state: MiuraData,
    action: GetKeyCheckValues
  ) = givenIsMiuraTerminal(action.terminal, state) {
    StateMachineResult(
      newState = state,
      actions = listOf(MiuraCommands.GetKeyCheckValues())
    )
  }
  
  private fun getP2PEFiles(
    state: MiuraData,
    action: GetRkiData
  ) = givenIsMiuraTerminal(action.terminal, state) {
    StateMachineResult(
      newState = state,
      actions = listOf(MiuraCommands.GetP2PEFiles())
    )
  }
  
  private fun emvFailed(
    state: MiuraData,
    action: EmvFailed
  ): StateMachineResult<MiuraData> {
    return when (action.transactionError) {
      // A chip that can't be read falls back to swipe rather than failing the transaction.
      OnoMiuraTransactionError.PoorCommunicationBetweenCardAndTerminal,
      OnoMiuraTransactionError.ChipReadFailure,
      -> StateMachineResult(
        newState = state,
        actions = listOf(
          DisplayText(OnoMiuraText.ERROR_READING_CHIP_FALLBACK_SWIPE),
          TransactionFallback(Error.COULD_NOT_READ_CARD.translated(), PresentationMode.CHIP)
        )
      )
  
      // A lost link between app and terminal is reported as a cancellation by the user.
      OnoMiuraTransactionError.PoorCommunicationBetweenTheAppAndTerminal -> StateMachineResult(
        newState = state,
        actions = listOf(TransactionCancelled(Manufacturer.MIURA, Error.TRANSACTION_CANCELLED_BY_USER.translated()))
      )
      
      OnoMiuraTransactionError.CardRemovedBeforeTransactionFinished -> StateMachineResult(
        newState = state,
        actions = listOf(TransactionErrorOccurred(
          error = TerminalError.CardRemoved(null),
          manufacturer = Manufacturer.MIURA
        ))
      )
      
      else -> StateMachineResult(
        newState = state,
        actions = listOf(
          TransactionErrorOccurred(
            error = TerminalError.CouldNotReadCard(),
            manufacturer = Manufacturer.MIURA
          )
        )
      )
    }
  }

  private fun deviceStatusChanged(
    state: MiuraData,
    action: DeviceStatusChange
  ) = when (action.deviceStatus) {
    // pinEventCount starts at 0. The first event announces PIN entry and later ones report digits:
    // the first event sends AwaitingPinEntry and stores 1, and the next sends PinDigitEntered(1)
    // and stores 2.
    MiuraDeviceStatus.PinEntryEvent -> {
      val result = state.transactionData?.let { transactionData ->
        val pinEventCount = transactionData.pinEventCount
        
        val actions = if (pinEventCount == 0) {
          // A first PIN event after app selection also means the reader finished the selection.
          // One arriving while the card was still being requested also reports the card as
          // presented by NFC.
          if (transactionData.askedAppSelection)
            listOf(
              EMVAppSelectedOnReader(),
              AwaitingPinEntry(isSwipeToHwSwipe = false)
            )
          else if (transactionData.transactionStep == OnoMiuraTransactionStep.REQUEST_CARD_PRESENTATION)
            listOf(
              CardPresented(card = PresentationMode.NFC, displayMessage = "Processing payment"),
              AwaitingPinEntry(isSwipeToHwSwipe = false)
            )
          else listOf(
            AwaitingPinEntry(isSwipeToHwSwipe = false)
          )
        } else listOf(
          PinDigitEntered(pinEventCount)
        )
        
        StateMachineResult(
          newState = state.copy(
            transactionData = transactionData.copy(
              transactionStep = OnoMiuraTransactionStep.PIN_ENTRY,
              pinEventCount = pinEventCount + 1,
              pinEntryRequired = true
            )
          ),
          actions = actions
        )
      }
      
      // A PIN event with no transaction in progress is reported as missing transaction info.
      result ?: transactionError(
        state,
        TransactionInfoMissing(
          data = mapOf(
            "deviceStatus" to action.deviceStatus
          )
        )
      )
    }
    
    // Application selection is announced only once per transaction. Repeats, or events with no
    // transaction, leave the state unchanged and emit nothing.
    MiuraDeviceStatus.ApplicationSelection -> state.transactionData
      ?.takeUnless { it.askedAppSelection }
      ?.let { transactionData -> StateMachineResult(
        newState = state.copy(
          transactionData = transactionData.copy(
            transactionStep = OnoMiuraTransactionStep.APP_SELECTION,
            askedAppSelection = true
          )
        ),
        actions = listOf(AwaitingEMVSelection(null))
      )
    } ?: StateMachineResult(newState = state)
    
    else -> StateMachineResult(newState = state)
  }
  
  private fun processingSignature(
    state: MiuraData,
    action: SubmitSignature
  ) = givenIsMiuraTerminal(action.terminal, state) {
    StateMachineResult(
      newState = state,
      actions = listOf(DisplayText(OnoMiuraText.PROCESSING))
    )
  }
  
  private fun signatureRequired(
    state: MiuraData,
    action: SignatureRequired
  ) = givenIsMiuraTerminal(action.terminal, state) {
    StateMachineResult(
      newState = state,
      actions = listOf(DisplayText(OnoMiuraText.SIGNATURE_REQUIRED))
    )
  }
  
  /**
   * A finalization value starting with "E5", in either case, marks the card as declined offline.
   * The value must be non-null here.
   */
  private fun processFinalization(
    state: MiuraData,
    action: ArpcProcessResult
  ) = action.finalizationTlv
    ?.let { finalizationTlv ->
      val cardDeclinedOffline = finalizationTlv
        .value!!
        .uppercase()
        .startsWith("E5")
      
      StateMachineResult(
        newState = state,
        actions = listOf(FinalizationTLV(finalizationTlv, cardDeclinedOffline))
      )
    } ?: transactionError(
      state,
      TransactionInfoMissing(
        "Error processing the ARPC, got a null finalization TLV"
      ),
      mustAbortOnCardMachine = true
    )
  
  private fun arpcProcessingFailed(
    state: MiuraData,
    action: ArpcFailed
  ) = transactionError(
    state,
    TransactionInfoMissing(
      action.transactionError?.name
        ?: "Error processing the ARPC"
    )
  )
  
  private fun processArpc(
    state: MiuraData,
    action: SubmitArpc
  ) = givenIsMiuraTerminal(action.terminal, state) {
    StateMachineResult(
      newState = state,
      actions = listOf(MiuraCommands.ProcessArpc(action.arpc))
    )
  }
  
  /**
   * The checks run in order. A swipe is ignored unless the transaction expects a swipe. A chip
   * card swiped while insertion is still allowed is sent back to chip. Any other swipe goes on to
   * PIN entry or authorization.
   */
  private fun cardSwiped(
    state: MiuraData,
    action: CardSwiped
  ) = state.transactionData?.let { transactionData ->
    when {
      transactionData.cardProvidedMode != PresentationMode.SWIPE ->
        ignoredAction(
          state,
          action = action,
          ignoreReason = OnoMiuraStatusMessages.unexpectedCardPresentationMode(
            expectedMode = PresentationMode.SWIPE,
            receivedMode = transactionData.cardProvidedMode
          )
        )
      
      transactionData.cardAskingMode.canInsertCard() && action.onoMiuraCardData.shouldFirstTryChip() -> {
        // The prompt narrows to insert-only and is rebuilt from the new mode, so the reader asks
        // for the chip for the same amount and currency.
        val newCardAskingMode = CardPromptMode.INSERT_ONLY
        
        StateMachineResult(
          newState = state.copy(
            transactionData = transactionData.copy(
              transactionStep = OnoMiuraTransactionStep.SWIPE_TO_CHIP_FALLBACK,
              cardAskingMode = newCardAskingMode
            )
          ),
          actions = listOf(
            ChipCardSwiped(),
            DisplayText(
              OnoMiuraText.presentCardPrompt(
                mode = newCardAskingMode,
                currency = transactionData.transactionCurrency,
                transactionAmount = transactionData.transactionAmount
              )
            )
          )
        )
      }
      
      else -> {
        // The enforcer is worked out from the current prompt mode. Null means no PIN is needed and
        // the swipe goes straight to authorization.
        val pinEnforcer = action.onoMiuraCardData
          .getPinEnforcer(transactionData.cardAskingMode)
        
        when (pinEnforcer) {
          null -> {
            val cardData = action.onoMiuraCardData
  
            StateMachineResult(
              newState = state.copy(
                transactionData = transactionData.copy(
                  transactionStep = OnoMiuraTransactionStep.AUTHORIZING,
                  cardData = cardData
                )
              ),
              actions = listOf(
                CardPresented(card = PresentationMode.SWIPE, displayMessage = "Processing payment"),
                TransactionProcessing(),
                AuthorizationData(
                  null,
                  cardData = cardData.asMap(),
                  pan = cardData.maskedTrack2Data?.pan
                ),
                DisplayText(OnoMiuraText.PROCESSING)
              )
            )
          }
          
          else -> {
            // The card data is stored now so that the PIN block returned later by pinDataProvided
            // can be attached to it.
            val cardData = action.onoMiuraCardData
            
            StateMachineResult(
              newState = state.copy(
                transactionData = transactionData.copy(
                  transactionStep = OnoMiuraTransactionStep.PIN_ENTRY,
                  pinEntryRequired = true,
                  cardData = cardData
                )
              ),
              actions = listOf(
                CardPresented(card = PresentationMode.SWIPE, displayMessage = "Processing payment"),
                AwaitingPinEntry(isSwipeToHwSwipe = false),
                AskForPin(
                  transactionAmount = transactionData.transactionAmount,
                  currency = transactionData.transactionCurrency,
                  track2Data = action.onoMiuraCardData,
                  pinEnforcedBy = pinEnforcer
                )
              )
            )
          }
        }
      }
    }
  } ?: transactionError(
    state,
    TransactionInfoMissing(
      message = "error occurred on cardSwiped"
    )
  )
  
  /**
   * PIN cancel and PIN timeout both end the transaction as cancelled, with the state left as is.
   */
  private fun pinEntryCancelled(
    state: MiuraData,
    action: PinEntryCancelledOrTimeout
  ) = StateMachineResult(
    newState = state,
    actions = listOf(TransactionCancelled(Manufacturer.MIURA))
  )
  
  private fun pinDataProvided(
    state: MiuraData,
    action: PinDataProvided
  ): StateMachineResult<MiuraData> {
    // A PIN block is usable only with stored swipe data. Without a transaction or card data it is
    // reported as missing info.
    val transactionData = state.transactionData
    val cardData = transactionData?.cardData
    
    return if (transactionData == null || cardData == null)
      transactionError(
        state,
        TransactionInfoMissing(
          message = "There's no card data to be associated with the provided PIN data"
        )
      )
    else {
      // The PIN block and its KSN go into the same card data that is sent for authorization.
      val newCardData = cardData.copy(
        pinData = action.pinData,
        pinKsn = action.pinKsn
      )
      
      StateMachineResult(
        newState = state.copy(
          transactionData = state.transactionData!!.copy(
            transactionStep = OnoMiuraTransactionStep.AUTHORIZING,
            cardData = newCardData
          )
        ),
        actions = listOf(
          TransactionProcessing(),
          AuthorizationData(
            null,
            cardData = newCardData.asMap(),
            pan = cardData.maskedTrack2Data?.pan
          ),
          DisplayText(OnoMiuraText.PROCESSING)
        )
      )
    }
  }
}
