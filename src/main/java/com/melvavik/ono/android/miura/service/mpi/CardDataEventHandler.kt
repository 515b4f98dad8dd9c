/*
 * Turns card data events from the Miura library into the app's card data model and forwards each
 * one to the listener. The companion extension functions do the mapping: card status and track 2
 * data have their own converters, and raw bytes and track strings are wrapped in sensitive
 * holders.
 */
package com.melvavik.ono.android.miura.service.mpi

import com.miurasystems.miuralibrary.events.MpiEventHandler
import com.miurasystems.miuralibrary.tlv.CardData
import com.miurasystems.miuralibrary.tlv.CardStatus
import com.miurasystems.miuralibrary.tlv.Track2Data
import com.melvavik.ono.common.miura.models.OnoMiuraCardData
import com.melvavik.ono.common.miura.service.miura.OnoMiuraListenerProtocol
import com.melvavik.ono.common.models.SensitiveByteArray
import com.melvavik.ono.common.models.SensitiveString

class CardDataEventHandler(private val listener: OnoMiuraListenerProtocol): MpiEventHandler<CardData> {
    override fun handle(cardData: CardData) {
        listener.onCardDataProvided(cardData.toOnoMiuraCardData())
    }

    companion object {
        /**
         * A null source field stays null in the result, and only present values are wrapped.
         * Masked and plain track 2 data both go through the same track 2 converter, so they share
         * one shape.
         */
        fun CardData.toOnoMiuraCardData(): OnoMiuraCardData {
            return OnoMiuraCardData(
                sensitizedRaw = raw?.let { SensitiveByteArray(it) },
                answerToReset = answerToReset,
                cardStatus = cardStatus?.toOnoMiuraCardStatus(),
                maskedTrack2Data = maskedTrack2Data?.toOnoMiuraTrack2Data(),
                trackData = sredData?.let { SensitiveString(it) },
                trackDataKSN = sredKSN?.let { SensitiveString(it) },
                plainTrack1Data = plainTrack1Data?.let { SensitiveString(it) },
                plainTrack2Data = plainTrack2Data?.toOnoMiuraTrack2Data()
            )
        }

        /**
         * serviceCode is read from inside the library's service code object, so a missing service
         * code yields null rather than throwing.
         */
        fun Track2Data.toOnoMiuraTrack2Data(): OnoMiuraCardData.OnoMiuraTrack2Data {
            return OnoMiuraCardData.OnoMiuraTrack2Data(
                sensitizedRaw = raw?.let { SensitiveByteArray(it) },
                isMasked = isMasked,
                pan = pan?.let { SensitiveString(it) },
                expirationDate = expirationDate?.let { SensitiveString(it) },
                serviceCode = serviceCode?.serviceCode
            )
        }

        /**
         * Copies the six availability flags one to one, with no flag derived from another.
         */
        fun CardStatus.toOnoMiuraCardStatus(): OnoMiuraCardData.OnoMiuraCardStatus {
            return OnoMiuraCardData.OnoMiuraCardStatus(
                cardPresent = isCardPresent,
                emvCompatible = isEMVCompatible,
                msrDataAvailable = isMSRDataAvailable,
                track1DataAvailable = isTrack1DataAvailable,
                track2DataAvailable = isTrack2DataAvailable,
                track3DataAvailable = isTrack3DataAvailable
            )
        }
    }
}
