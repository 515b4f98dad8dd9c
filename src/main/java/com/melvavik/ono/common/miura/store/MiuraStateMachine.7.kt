package com.melvavik.ono.common.miura.store

import com.melvavik.ono.common.miura.enums.MiuraConnectionStatus
import com.melvavik.ono.common.miura.enums.OnoMiuraTransactionStep
import com.melvavik.ono.common.miura.models.OnoMiuraCardData
import com.melvavik.ono.common.modules.transaction.enums.CardPromptMode
import com.melvavik.ono.common.modules.transaction.enums.OnoCurrency
import com.melvavik.ono.common.modules.transaction.enums.PresentationMode
import com.melvavik.ono.common.store.StateMachine
import com.melvavik.ono.common.store.StoreData

/**
 * Every field is a val, so each state change is a copy rather than an edit.
 */
class MiuraStateMachine : StateMachine<MiuraStateMachine.MiuraData> {

    /*
    * Immutable State Tracking Objects
    * */

    data class MiuraData(
        val connectionData: ConnectionData = ConnectionData(),
        val transactionData: TransactionData? = null,
        val tipPromptSettings: TipPromptSettings = TipPromptSettings(),
        val totalStatusUpdateChecksRequired: Int = 12, //2 mins (10 * 12 = 120s
        val statusUpdateCheckDelay: Int = 10, //every 10s
        val updateCompleteLengthSeconds: Int = 10,
    ) : StoreData {

        /**
         * Returns a new MiuraData instead of changing this one. Only connectionStatus changes;
         * transaction data, tip settings and timing values carry over as they were.
         */
        fun updateConnectionState(connectionStatus: MiuraConnectionStatus) : MiuraData {
            return this.copy(
                connectionData = connectionData.copy(connectionStatus = connectionStatus)
            )
        }
    }

    /**
     * Amount, currency, step and prompt mode must be given when created. The PIN count starts at
     * zero, flags start false, and card fields start null.
     */
    data class TransactionData(
        val transactionAmount : Long,
        val transactionCurrency : OnoCurrency,
        val transactionStep: OnoMiuraTransactionStep,
        val cardAskingMode : CardPromptMode,
        val cardProvidedMode : PresentationMode? = null,
        val pinEventCount : Int = 0,
        val askForPin : Boolean = false,
        val askedAppSelection : Boolean = false,
        val abortMode : AbortMode = AbortMode(),
        val cardData : OnoMiuraCardData? = null,
        val startedWithCardInserted : Boolean = false
    )

    /**
     * Both flags default to false and are set independently, so both can be true at once.
     */
    data class AbortMode(
            val isAbortForNewTransaction : Boolean = false,
            val isAbortTipping : Boolean = false)
}
