/*
 * Holds the fixed log and error texts used by the Miura reader code, plus small builders that put
 * runtime values into such texts. Most entries are compile-time string constants. The functions
 * fill their arguments in through string templates, so enum values and other objects appear as
 * their toString output and null arguments appear as the word null. Only one entry is a
 * Translatable rather than a String.
 */
package com.melvavik.ono.common.miura

import com.melvavik.ono.common.miura.enums.MiuraConnectionStatus
import com.melvavik.ono.common.miura.enums.OnoMiuraTransactionError
import com.melvavik.ono.common.miura.enums.OnoMiuraTransactionStep
import com.melvavik.ono.common.miura.service.rki.ResponseRkiDataId
import com.melvavik.ono.common.models.Translatable
import com.melvavik.ono.common.modules.transaction.enums.PresentationMode
import com.melvavik.ono.common.store.Action

object OnoMiuraStatusMessages {
    /**
     * Texts are reproduced character for character, so editing one changes the message wherever
     * the constant is referenced.
     */
    const val SOCKET_READ_FAILED = "read failed, socket might closed or timeout, read ret: -1"
    const val CANT_CANCEL_AUTHORIZING_TRANSACTION = "abort from the reader not allowed when authorizing the transaction"
    const val E5_TLV_RESPONSE_FROM_CHIP = "E5 TLV response from CHIP means declined, restart transaction as CHIP/SWIPE"

    const val ABORTING_TRANSACTION = "Aborting the transaction."
    const val HARD_RESETTING_CARD_MACHINE = "Hard resetting the card machine."
    const val NULL_MPI_CLIENT = "Null mpiClient"

    const val NOTHING_TO_CANCEL = "There's nothing to cancel"
    const val NULL_TRANSACTION_DATA_FOR_ACTION = "There's no miura transaction data that can be used to process the provided action."

    const val DUPLICATE_CARD_DATA = "this is a duplicate CardData event"
    const val CARD_INSERTED_NO_TRANSACTION = "Got a card Inserted event for no transaction, this sometimes happens when there was a cancel event while asking for PIN"

    const val TRANSACTION_WILL_CONTINUE_BASED_ON_CARD_DATA = "The CardData will trigger the right transaction step and report the state correctly."

    const val UNHANDLED_KEY_PRESSED = "Unhandled miura key was pressed"
    const val P2PE_INITIALIZE_FAILED = "p2peInitialise command returned false"
    const val P2PE_INITIALIZE_SHOULD_BE_FALSE = "P2PE should not be marked as Initialized after key injection is finished"
    const val P2PE_INITIALIZE_IS_FALSE = "P2PE status is not initialized"
    const val P2PE_IS_READY = "P2PE is ready"
    const val P2PE_STATUS_NOT_CARD_READY = "P2PE is not ready for card data encryption"
    const val P2PE_STATUS_NOT_PIN_READY = "P2PE is not ready for PIN encryption"

    const val INVALID_CARD_DATA_FOR_SWIPE = "the card data was not valid for a swipe transaction. this happens if the card was inserted and is being removed."

    const val RECEIVED_CARD_DATA_FOR_NO_TRANSACTION_DATA = "Received the card data from the terminal but there's no transaction data present."


    /**
     * Declared as a plain val instead of const val, so it is read through the object when used
     * rather than inlined at each use site.
     */
    val STARTED_TRAN_WITH_CARD_INSERTED: String =
        "The card was already inserted when the transaction was started, that's why card data was received before the start transaction result from the MPI."

    /**
     * Built from two strings through Translatable, unlike the plain String entries around it.
     */
    val ABORTING_TIP_REQUEST = Translatable("onoSDK_aborting_tip_request", "Aborting Tip Entry")

    /**
     * Message builders start here; each returns a new String with its argument substituted, e.g.
     * GET_PED_FILE_FAILED("x") produces "Download x from the PED failed".
     */
    fun KEY_INJECTION_PED_ERROR(error: String) = "Key Injection Failed: MiuraError = $error"
    fun GET_PED_FILE_FAILED(fileName: String) = "Download $fileName from the PED failed"
    fun NULL_DATA_FOR_PED_FILE(dataId: ResponseRkiDataId) = "Rki Server response has NULL data for $dataId"
    fun WRITE_PED_FILE_FAILED(dataId: ResponseRkiDataId) = "Failed to stream data for $dataId to the PED"
    fun WRITE_PED_FILE_SUCCESS(dataId: ResponseRkiDataId) = "Data for $dataId was streamed to the card machine successfully"

    /**
     * This and NEGATIVE_PED_FILE_SIZE share the same wording and differ only in whether a
     * ResponseRkiDataId or a file name string fills the placeholder.
     */
    fun SELECT_PED_FILE_FAILED(dataId: ResponseRkiDataId) = "SelectFile command returned pedFileSize less than 0 for $dataId"
    fun NEGATIVE_PED_FILE_SIZE(pedFileName: String) = "SelectFile command returned pedFileSize less than 0 for $pedFileName"

    /**
     * The action is shown by its fullName, and a null connectionStatus prints as null, e.g. "...
     * because connectionStatus is null but expecting ...".
     */
    fun connectingMessageIgnored(
        action: Action,
        connectionStatus: MiuraConnectionStatus?,
        expectedConnectionStatus: MiuraConnectionStatus

    ) = "Ignoring action ${action.fullName} because connectionStatus is $connectionStatus but expecting $expectedConnectionStatus"

    fun stepNotAcceptingCardData(transactionStep: OnoMiuraTransactionStep) = "The OnoMiuraTransactionStep($transactionStep) doesn't accept card data"

    /**
     * actual is nullable and prints as null when null is passed; the message names actual first
     * and expected second.
     */
    fun unexpectedCardPresentationMode(expected: PresentationMode, actual: PresentationMode?) =
        "The card data was provided via a $actual but then was expected to be provided via $expected"

    fun transactionErrorButNoTransactionDataPresent(miuraTransactionError: OnoMiuraTransactionError) =
        "SDK got the OnoMiuraTransaction error $miuraTransactionError but the miura transaction data is null."

    fun cardAlreadyPresented(transactionStep: OnoMiuraTransactionStep) = "The card is already presented, current transaction state = $transactionStep"
}
