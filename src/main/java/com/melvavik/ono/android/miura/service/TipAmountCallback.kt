/*
 * Prompts the cardholder on the reader for a tip using numeric entry, with prompt lines chosen by
 * index, and passes the tip to the listener in cents. Errors are not reported through the
 * listener; invoke throws them as exceptions to its caller.
 */
package com.melvavik.ono.android.miura.service

import com.miurasystems.miuralibrary.MpiClient
import com.miurasystems.miuralibrary.enums.InterfaceType
import com.melvavik.ono.common.utils.Messages
import kotlin.math.roundToInt

internal class TipAmountCallback(
    private val topLinePromptIndex: Int,
    private val secondLinePromptIndex: Int,
    private val thirdLinePromptIndex: Int,
    private val maxNumIntDigits: Int,
    private val numFractalDigits: Int,
    private val numberPlaceHolder: String,
    private val service: MiuraSDKService
) : (MpiClient) -> Unit {
    override fun invoke(mpiClient: MpiClient) {
        mpiClient.getNumericData(
            InterfaceType.MPI,
            false,
            true,
            topLinePromptIndex,
            secondLinePromptIndex,
            thirdLinePromptIndex,
            maxNumIntDigits,
            numFractalDigits,
            numberPlaceHolder,
            null,
            null,
            null,
            null,
        ).also {
            if (it.isError) {
                // The when has no else branch, so it covers every GetNumericDataError value.
                // InternalError carries the generic tip message with a cause, and UserCancelled
                // carries a cancellation message.
                throw when (it.asError().error) {
                    MpiClient.GetNumericDataError.InternalError -> Exception(
                        Messages.Error.GENERIC_TIP_ERROR,
                        Throwable("Card Machine InternalError")
                    )
                    MpiClient.GetNumericDataError.UserCancelled -> Exception("The cardholder cancelled the tip amount entry screen")
                }
            } else {
                // The returned text is parsed as a Float, and text that is not numeric makes
                // toFloat throw. It is then scaled and rounded to cents: 0.125 becomes 12.5, which
                // roundToInt turns into 13.
                it.asSuccess().value.toFloat().let { amountInDecimals ->
                    val totalCents = (amountInDecimals * 100f).roundToInt()
                    service.listener.tipAmountEntered(totalCents)
                }
            }
        }
    }

}
