/*
 * Rejections from the switch, each tied to an ISO response code. The private constructor limits
 * subclasses to the nested ones, and each picks its own user description and debugging info.
 * OnoTransactionLookupResult creates AuthorizationFailed and TerminalUpdateRequired from a charge
 * error's ISO code. toMap appends the code to the parent map, with a null value for
 * IsoResponseCodeMissing.
 */
package com.melvavik.ono.common.modules.transaction.models

import com.melvavik.ono.common.models.Translatable
import com.melvavik.ono.common.modules.transaction.enums.IsoResponseCode
import com.melvavik.ono.common.modules.transaction.enums.TransactionState
import com.melvavik.ono.common.utils.Messages.Error

/**
 * Errors that carry the ISO response code of the rejected transaction.
 */
sealed class SwitchReject private constructor(
    private val isoResponseCode: String?,
    userDescription: Translatable,
    debuggingInfo: Any?
) : ErrorDetails(userDescription, debuggingInfo) {

    class ArpcMissing(
        isoResponseCode: String,
        debuggingInfo: Any? = null
    ) : SwitchReject(isoResponseCode, Error.ARPC_REQUIRED_BUT_MISSING, debuggingInfo)

    /**
     * The debugging info is built from the same ISO code, so the caller supplies only the code and
     * the description.
     */
    class AuthorizationFailed(
        isoResponseCode: String,
        userDescription: Translatable
    ) : SwitchReject(isoResponseCode, userDescription, Error.authorizationFailed(isoResponseCode))

    /**
     * The enum's code string is stored, and the debugging info is a fixed reoccurring-fallback
     * message.
     */
    class RepeatingFallbackCode(
        isoResponseCode: IsoResponseCode,
        userDescription: Translatable
    ) : SwitchReject(
        isoResponseCode = isoResponseCode.code,
        userDescription = userDescription,
        debuggingInfo = Error.onoSwitchFallbackCodeReoccurring()
    )


    /**
     * The user is told to retry with the code's fallback card prompt mode. When the code defines
     * none, the generic unknown-error message is shown instead.
     */
    class FallbackFromChipForbidden(
        isoResponseCode: IsoResponseCode
    ) : SwitchReject(
        isoResponseCode = isoResponseCode.code,
        userDescription = isoResponseCode.fallbackCardPromptMode?.let(Error::removeCardAndTryAgainUsing)
            ?: Error.UNKNOWN_ERROR_OCCURRED,
        debuggingInfo = Error.onoSwitchFallbackNotAllowedFromChip(isoResponseCode)
    )

    /**
     * The mismatching charge result, which may be null, is kept as a one-entry debugging map under
     * the key chargeResult.
     */
    class IsoCodeAndChargeResultMismatch(
        isoResponseCode: String,
        private val chargeResult: TransactionState?
    ) : SwitchReject(
        isoResponseCode,
        Error.ISO_CODE_AND_CHARGE_RESULT_MISMATCH,
        mapOf("chargeResult" to chargeResult)
    )

    class TerminalUpdateRequired(
        isoResponseCode: String,
        debuggingInfo: Any? = null
    ) : SwitchReject(isoResponseCode, Error.ISO_CODE_UPDATE_REQUIRED, debuggingInfo)

    class IsoResponseCodeMissing(
        debuggingInfo: Any?
    ) : SwitchReject(null, Error.NULL_ISO_RESPONSE_CODE, debuggingInfo)

    /**
     * Map plus pair returns a new map, and the isoResponseCode entry replaces any entry with the
     * same key from ErrorDetails.
     */
    override fun toMap() = super.toMap() + ("isoResponseCode" to isoResponseCode)
}
