/*
 * Holds what a card read yields: encrypted and plain track data, PIN block, KSNs, a status record
 * and parsed track 2, with most values in sensitive wrappers. asMap flattens these into a
 * SensitiveMap under fixed keys and drops empty entries. getPinEnforcer and shouldFirstTryChip
 * decide PIN and chip handling from whether PIN data is present, the prompt mode and the masked
 * track 2 service code.
 */
package com.melvavik.ono.common.miura.models

import com.melvavik.ono.common.models.SensitiveByteArray
import com.melvavik.ono.common.models.SensitiveMap
import com.melvavik.ono.common.models.SensitiveString
import com.melvavik.ono.common.modules.transaction.OnoTransactionUtils
import com.melvavik.ono.common.modules.transaction.enums.CardPromptMode
import com.melvavik.ono.common.modules.transaction.models.PinEnforcedBy

data class OnoMiuraCardData(
    val sensitizedRaw: SensitiveByteArray? = null,
    val answerToReset: String? = null,
    val pinData: SensitiveString? = null,
    val trackData: SensitiveString? = null,
    val pinDataKsn: SensitiveString? = null,
    val cardStatus: OnoMiuraCardStatus? = null,
    val trackDataKSN: SensitiveString? = null,
    val plainTrack1Data: SensitiveString? = null,
    val plainTrack2Data: OnoMiuraTrack2Data? = null,
    val maskedTrack2Data: OnoMiuraTrack2Data? = null
) {
    data class OnoMiuraTrack2Data(
        val sensitizedRaw: SensitiveByteArray? = null,
        val isMasked: Boolean = false,
        val pan: SensitiveString? = null,
        val expirationDate: SensitiveString? = null,
        val serviceCode: String? = null
    ) {
        // First six digits of the PAN, only when the PAN is longer than six characters
        val bin: String? = pan?.value?.takeIf { it.length > 6 }?.substring(0, 6)
    }

    data class OnoMiuraCardStatus(
        val cardPresent: Boolean = false,
        val emvCompatible: Boolean = false,
        val msrDataAvailable: Boolean = false,
        val track1DataAvailable: Boolean = false,
        val track2DataAvailable: Boolean = false,
        val track3DataAvailable: Boolean = false
    )

    /**
     * Null when cardStatus is absent, so callers get a nullable Boolean rather than false.
     */
    val isIccCardData get() = cardStatus?.emvCompatible

    /**
     * True only when both the PIN block and its KSN are non-null and non-blank; a null on either
     * side makes its comparison false.
     */
    fun hasPinData() = this.pinData?.isBlank() == false && pinDataKsn?.isBlank() == false

    fun asMap(): SensitiveMap {
        // Each length entry is the character count halved, so a 20-character value gives "10". The
        // bin entry prefers masked track 2 over plain track 2. Absent fields become empty strings,
        // and filterValues then removes those keys.
        val stringMap = mapOf(
            "encTracks" to (this.trackData?.value.orEmpty()),
            "trackKsn" to (this.trackDataKSN?.value.orEmpty()),
            "encTrack1" to (this.plainTrack1Data?.value.orEmpty()),
            "track1Length" to (this.plainTrack1Data?.value?.length?.div(2)?.toString().orEmpty()),
            "encTrack2" to (this.trackData?.value.orEmpty()), // FIXME what is encTrack(1/2) vs encTracks
            "track2Length" to (this.trackData?.value?.length?.div(2)?.toString().orEmpty()), // FIXME what is trackLength(1/2) vs encTracks
            "bin" to (this.maskedTrack2Data?.bin ?: this.plainTrack2Data?.bin).orEmpty(),
            "maskedPAN" to (this.maskedTrack2Data?.pan?.value.orEmpty()),
            "pinBlock" to (this.pinData?.value.orEmpty()),
            "pinKsn" to (this.pinDataKsn?.value.orEmpty()),
            "serviceCode" to (this.maskedTrack2Data?.serviceCode.orEmpty()),
            "expiryDate" to (this.maskedTrack2Data?.expirationDate?.value.orEmpty())
        ).filterValues { it.isNotEmpty() }

        return SensitiveMap(stringMap)
    }

    fun getPinEnforcer(cardPromptMode: CardPromptMode?): PinEnforcedBy? {
        // A prompt mode that forces a PIN on swipe takes precedence over the service code. When
        // PIN data is already present, the result is null whatever the mode or service code.
        return if (!hasPinData() && cardPromptMode?.mustForceAskForPinOnSwipe() == true) {
            PinEnforcedBy.OnoCardPromptMode(cardPromptMode)
        } else if (!hasPinData()) {
            // Gives null when masked track 2 or its service code is missing, or when
            // shouldAskForPin rejects the code.
            maskedTrack2Data?.serviceCode?.takeIf {
                OnoTransactionUtils.shouldAskForPin(it)
            }?.let {
                PinEnforcedBy.CardServiceCode(it)
            }
        } else {
            null
        }
    }

    /**
     * False when there is no masked track 2 service code.
     */
    fun shouldFirstTryChip() = maskedTrack2Data?.serviceCode?.let {
        OnoTransactionUtils.shouldAttemptChip(it)
    } ?: false

    /**
     * True only for a status record with neither a card present nor MSR data flagged; a null
     * status gives false.
     */
    fun isInitializationData() =
        (cardStatus != null && cardStatus.cardPresent.not() && cardStatus.msrDataAvailable.not())
}
