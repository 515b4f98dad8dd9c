/*
 * Declares, as one sealed Command.Group, the messages that drive a card transaction: start,
 * authorization, EMV choices, signature, ARPC submission, finalization, completion, abort and
 * background void. These commands only hold values, apart from StartTransaction's computed
 * SDKMetaString. Most commands that carry a Transaction hand transaction.toShortString() to
 * Command.ContentOmittedOnLogCommand. FinalizeTransaction hands over only clientTransactionId, and
 * SelectEMVApplication hands over the application list. The rest extend Command.FullContentOnLog.
 */
package com.melvavik.ono.common.modules.transaction

import com.melvavik.ono.common.models.SensitiveString
import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.ono.common.modules.transaction.enums.CardPromptMode
import com.melvavik.ono.common.modules.transaction.enums.TransactionState
import com.melvavik.ono.common.modules.transaction.models.ErrorDetails
import com.melvavik.ono.common.modules.transaction.models.FinalizationData
import com.melvavik.ono.common.modules.transaction.models.MetaSDK
import com.melvavik.ono.common.modules.transaction.models.Signature
import com.melvavik.ono.common.modules.transaction.models.Transaction
import com.melvavik.ono.common.store.Command
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Commands of a card transaction, for the terminal modules, the Ono module and the
 * TransactionListener
 */
sealed class TransactionCommands : Command.Group() {
    /**
     * SDKMetaString has only a getter, so the JSON is rebuilt from transaction.initiatedBy on
     * every read; the last two MetaSDK arguments are always null.
     */
    data class StartTransaction(
        val transaction: Transaction,
        val terminal: Terminal,
        val onoMerchantId: String,
        val cardPresentationMode: CardPromptMode
    ) : Command.ContentOmittedOnLogCommand(transaction.toShortString()) {
        /**
         * The transaction's initiator as MetaSDK JSON, for terminals that pass it on to the switch.
         */
        val SDKMetaString: String
            get() = Json.encodeToString(
                MetaSDK(transaction.initiatedBy.integrator, transaction.initiatedBy.integratorUUID, null, null)
            )
    }

    data class StartTransactionFailed(val errorDetails: ErrorDetails) : Command.FullContentOnLog()

    data class AuthorizeTransaction(
        val transaction: Transaction,
        val terminal: Terminal,
        val includeReceiptInfo: Boolean
    ) : Command.ContentOmittedOnLogCommand(transaction.toShortString())

    /**
     * The command carries three separate ids (client, switch and SDK). attempt defaults to 0, and
     * copy(attempt = attempt + 1) builds the next try with every other field kept.
     */
    data class FinalizeTransaction(
        val clientTransactionId: String,
        val switchTransactionId: String,
        val sdkTransactionId: String,
        val switchTransactionState: TransactionState,
        val finalizationData: FinalizationData,
        val attempt: Int = 0
    ) : Command.ContentOmittedOnLogCommand(clientTransactionId)

    /**
     * The terminal is nullable, so a signature can be submitted without one; attempt starts at 0
     * as in FinalizeTransaction.
     */
    data class SubmitSignature(
        val clientTransactionId: String,
        val switchTransactionId: String,
        val sdkTransactionId: String,
        val signature: Signature,
        val terminal: Terminal?,
        val attempt: Int = 0
    ) : Command.FullContentOnLog()

    /**
     * The ARPC travels as SensitiveString rather than String.
     */
    data class SubmitArpc(val terminal: Terminal, val authorizationARPC: SensitiveString) : Command.FullContentOnLog()
    data class SubmitEMVOption(val terminal: Terminal, val emvOption: Int) : Command.FullContentOnLog()

    data class SignatureRequired(val transaction: Transaction, val terminal: Terminal) :
        Command.ContentOmittedOnLogCommand(transaction.toShortString())

    /**
     * Both fields are nullable, and the list, not the transaction, is what reaches the superclass.
     */
    data class SelectEMVApplication(val transaction: Transaction?, val emvApplicationsList: List<String>?) :
        Command.ContentOmittedOnLogCommand(emvApplicationsList)

    data class AskUserForRetryOrVoid(val transaction: Transaction, val message: String) :
        Command.ContentOmittedOnLogCommand(transaction.toShortString())

    data class ShowReversalAssurancePrompt(val message: String) : Command.FullContentOnLog()

    /**
     * The terminal may be null here and in TransactionError, unlike AuthorizeTransaction and
     * SignatureRequired, which require one.
     */
    data class TransactionCompleted(val transaction: Transaction, val terminal: Terminal?) :
        Command.ContentOmittedOnLogCommand(transaction.toShortString())

    data class TransactionError(val error: ErrorDetails, val terminal: Terminal?) : Command.FullContentOnLog()

    /**
     * With alsoCancelTransaction the terminal reports the cancel back once its trade has stopped.
     */
    data class AbortTransaction(
        val errorDetails: ErrorDetails,
        val terminal: Terminal,
        val alsoCancelTransaction: Boolean = false
    ) : Command.FullContentOnLog()

    /**
     * attempt has no default, so each caller must state which try this is.
     */
    data class BackgroundVoidTransaction(val transaction: Transaction, val attempt: Int) :
        Command.ContentOmittedOnLogCommand(transaction.toShortString())

    data class TransactionCompletedScreenShown(
        val clientTransactionId: String,
        val wasApprovedScreenShown: Boolean
    ) : Command.FullContentOnLog()

    /**
     * This is a plain class with no properties rather than a data class, so each dismissal is a
     * fresh instance that carries nothing.
     */
    class TransactionDismissed : Command.FullContentOnLog()
}
