/*
 * HTTP and network error details, each subclass picking its user message and putting the status
 * code and message into debuggingInfo as a map. The companion sorts an arbitrary failure into one
 * of these by first matching known phrases in the server message, then by status code.
 */
package com.melvavik.ono.common.modules.transaction.models

import com.melvavik.ono.common.models.Translatable
import com.melvavik.ono.common.utils.Messages

sealed class Http(
    userDescription: Translatable,
    val statusCode: Int?,
    message: String?
) : ErrorDetails(userDescription, mapOf("statusCode" to statusCode, "message" to message)) {
    class NoConnection(statusCode: Int?, message: String?) :
        Http(Messages.Error.NO_INTERNET_CONNECTION, statusCode, message)

    class ConnectionTimeout(statusCode: Int?, message: String?) :
        Http(Messages.Error.NO_RESPONSE_FROM_SERVER, statusCode, message)

    class IOError(statusCode: Int?, message: String?) :
        Http(Messages.Error.IO_ERROR, statusCode, message)

    class NotWhitelisted(userDescription: Translatable, errorMessage: String, statusCode: Int?) :
        Http(userDescription = userDescription, statusCode = statusCode, errorMessage)

    /**
     * Always sets 401 as the status code, whatever the server sent.
     */
    class Unauthorized(message: String? = null) : Http(Messages.Error.MERCHANT_NOT_AUTHORIZED, 401, message)
    class NotFound(message: String?) : Http(Messages.Error.NOT_FOUND, 404, message)
    /**
     * Has no status code or message, so both debug entries are null.
     */
    class NoMerchantId : Http(Messages.Error.NULL_ONO_MERCHANT_ID, null, null)
    class NullOnoAuthenticationToken(statusCode: Int?) :
        Http(Messages.Error.NULL_ONO_AUTH_TOKEN_FROM_CORE, statusCode, null)

    class InternalServerError(statusCode: Int?, message: String?) :
        Http(Messages.Error.internalServerError(statusCode), statusCode, message)

    class Unknown(statusCode: Int?, message: String?) :
        Http(Messages.Error.networkError(message), statusCode, message)

    companion object {
        /**
         * The message phrases are checked before any status code, so a 500 whose text contains
         * "unknown terminal serial" becomes NotWhitelisted, not InternalServerError. Both phrase
         * checks ignore case.
         */
        fun otherNetworkError(statusCode: Int?, message: String?): Http = when {
            message?.contains("unknown terminal serial", true) == true -> NotWhitelisted(
                terminalNotWhitelistedWithSerialNo(message), message, statusCode
            )
            message?.contains("card machine does not belong to your business", true) == true -> NotWhitelisted(
                Messages.Error.terminalNotWhitelisted(null), message, statusCode
            )
            // The range includes 600. A null status code matches none of these branches and ends
            // up as Unknown.
            statusCode in 500..600 -> InternalServerError(statusCode, message)
            statusCode == 401 -> Unauthorized(message)
            statusCode == 404 -> NotFound(message)
            else -> Unknown(statusCode, message)
        }

        // The serial number is the first word after the "unknown terminal serial" marker
        private fun terminalNotWhitelistedWithSerialNo(message: String?): Translatable {
            // The whole message is lowercased first, so the serial comes out lowercase: "Unknown
            // terminal serial AB12 rejected" splits to " ab12 rejected", trims, and takes "ab12".
            // If the marker ends the message, the first word is an empty string.
            val serialNumber = message!!.lowercase()
                .split("unknown terminal serial").lastOrNull()
                ?.trim()?.split(" ")?.firstOrNull()
            serialNumber?.let { "Card machine $it" }
            // The serial, possibly null, is passed on to build the not-whitelisted user message.
            return Messages.Error.terminalNotWhitelisted(serialNumber)
        }
    }
}
