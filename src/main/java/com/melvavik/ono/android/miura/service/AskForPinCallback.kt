/*
 * Runs an online PIN prompt on the card reader for a given amount and currency and turns the
 * outcome into a single listener call. When invoked with an MpiClient, it passes the service's
 * converted track 2 data and a top-line label to onlinePin. It then maps cancel or timeout,
 * bypass, successful entry and library errors to separate listener events.
 */
package com.melvavik.ono.android.miura.service

import com.miurasystems.miuralibrary.MpiClient
import com.miurasystems.miuralibrary.enums.InterfaceType
import com.miurasystems.miuralibrary.enums.OnlinePINError
import com.melvavik.ono.common.miura.OnoMiuraUtils
import com.melvavik.ono.common.miura.models.OnoMiuraCardData
import com.melvavik.ono.common.models.SensitiveString
import com.melvavik.ono.common.modules.transaction.enums.OnoCurrency

internal class AskForPinCallback(
    private val transactionAmount: Long,
    private val transactionCurrency: OnoCurrency,
    private val service: MiuraSDKService,
    private val track2Data: OnoMiuraCardData.OnoMiuraTrack2Data,
    private val topLineLabel: String,
) : (MpiClient) -> Unit {
    override fun invoke(mpiClient: MpiClient) {
        // The Long amount is passed as an Int through toInt(), which keeps only its low 32 bits,
        // and the currency is sent as its currency code.
        mpiClient.onlinePin(
            InterfaceType.MPI,
            transactionAmount.toInt(),
            transactionCurrency.currencyCode,
            service.toTrack2Data(track2Data),
            topLineLabel
        ).also { onlinePinResult ->
            if (onlinePinResult.isSuccess) {
                val success = onlinePinResult.asSuccess().value

                // Result types other than the three handled below fall into the empty else branch,
                // so no listener call is made for them.
                @Suppress("REDUNDANT_ELSE_IN_WHEN")
                when (success.mType) {
                    MpiClient.OnlinePinResultType.CancelOrTimeout -> {
                        service.listener.onPinEntryCancelledOrTimeout()
                    }
                    MpiClient.OnlinePinResultType.BypassedPinEntry -> {
                        service.listener.onByPassPinEntry()
                    }
                    MpiClient.OnlinePinResultType.PinEnteredOk -> {
                        // The PIN block and KSN must both be present. Each is converted to a
                        // SensitiveString by fromBytesToTlv before being handed over; if either is
                        // missing, the service's mapped INTERNAL_ERROR name is reported instead.
                        if (success.PinData != null && success.PinKsn != null) {
                            val firstData: SensitiveString? = success.PinData?.let { OnoMiuraUtils.fromBytesToTlv(it) }
                            val secondData: SensitiveString? = success.PinKsn?.let { OnoMiuraUtils.fromBytesToTlv(it) }

                            service.listener.onPinDataProvided(
                                firstData,
                                secondData,
                            )
                        } else {
                            service.listener.onPinEntryFailed(
                                service.mappedPinEntryError(OnlinePINError.INTERNAL_ERROR).name
                            )
                        }
                    }
                    else -> {}
                }
            } else {
                // A failure from onlinePin itself reports the error enum's name as the reason.
                service.listener.onPinEntryFailed(onlinePinResult.asError().error.name)
            }
        }
    }

}
