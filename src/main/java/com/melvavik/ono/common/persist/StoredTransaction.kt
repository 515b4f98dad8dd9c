/*
 * Serializable record of one stored transaction, with checks for whether it ended approved and a
 * short summary for logs. The nested V1 and V2 classes describe other stored shapes of the same
 * record.
 */
package com.melvavik.ono.common.persist

import com.melvavik.ono.common.api.bodies.models.filterNotNull
import com.melvavik.ono.common.modules.persist.enums.ShownFinalScreen
import com.melvavik.ono.common.modules.transaction.enums.TransactionState
import kotlinx.serialization.Serializable

@Serializable
data class StoredTransaction (
    val clientTransactionId: String,
    val sdkUniqueTransactionId: String,
    val paymentMethod: String,
    val state: String,
    val completedScreen: ShownFinalScreen?,
    val debugData: String,
    private val timeStamp: Float?,
    val sdkInstanceID: String? = null)
{
    /**
     * True only when both hold: the recorded final screen is TX_SUCCESS and the state is approved.
     */
    fun wasApprovedCompleteScreenShown() = (completedScreen == ShownFinalScreen.TX_SUCCESS)
                                  && isApprovedState()
    fun isApprovedState(): Boolean
    {
        // Compares against the enum constant's name, ignoring case, so "approved" and "APPROVED"
        // both match.
        return state.equals(TransactionState.APPROVED.name, ignoreCase = true);
    }

    /**
     * Builds a map of four fields, passes it through filterNotNull and returns its string form,
     * leaving out debugData, sdkUniqueTransactionId and timeStamp.
     */
    fun shortToString() = (
        mapOf("clientTransactionId" to clientTransactionId,
              "paymentMethod" to paymentMethod,
              "state" to state,
              "completedScreen" to completedScreen?.name)
      ).filterNotNull().toString()

    /**
     * Keyed by a single transactionId, with completedScreen kept as a plain string.
     */
    @Serializable
    data class StoredTransactionV1(val transactionId: String,
                              val state: String,
                              val completedScreen: String?,
                              val debugData: String,
                              val timeStamp: Float?);

    /**
     * Same fields as the outer class except sdkInstanceID, all private.
     */
    @Serializable
    data class StoredTransactionV2(private val clientTransactionId: String,
                              private val sdkUniqueTransactionId: String,
                              private val paymentMethod: String,
                              private val state: String,
                              private val completedScreen: ShownFinalScreen?,
                              private val debugData: String,
                              private val timeStamp: Float?);
}
