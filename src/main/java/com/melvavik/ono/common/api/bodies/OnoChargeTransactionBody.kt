/*
 * Builds the request body for a charge call from a merchant id and a transaction. The simpler
 * factory sends only the payment method. The terminal-based factory picks a builder by
 * presentation mode. Each builder packs terminal, fallback history, TLV and transaction data into
 * a CardInfo under "cardInfo", or returns a RetrievedBody with a null body and an error message.
 * App and device info are filled in from their own construct() calls whenever the caller does not
 * supply them.
 */
package com.melvavik.ono.common.api.bodies

import com.melvavik.ono.common.api.bodies.models.AppInfo
import com.melvavik.ono.common.api.bodies.models.CardInfo
import com.melvavik.ono.common.api.bodies.models.DeviceInfo
import com.melvavik.ono.common.api.bodies.models.OnoMetadata
import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.ono.common.modules.transaction.enums.PresentationMode
import com.melvavik.ono.common.modules.transaction.models.ATransaction
import com.melvavik.ono.common.modules.transaction.models.Transaction

/**
 * The constructor is internal, so code outside the module goes through the companion factories.
 */
data class OnoChargeTransactionBody internal constructor(

    val merchantId: String,
    val clientTransactionId: String,
    val amountInCents: Long,
    val currency: String,
    val paymentMethodInfo: Map<String, Any>,
    val appInfo: Map<String, String> = AppInfo.construct().getMappedData(),
    val deviceInfo: Map<String, String> = DeviceInfo.construct().getMappedData(),
    val metadata: Map<String, Any?>? = null
) {

    /**
     * Takes the currency enum's name in lower case, so a value named USD is sent as "usd".
     * Metadata is taken from OnoMetadata built on the same transaction.
     */
    private constructor(merchantId: String, transaction: ATransaction)
            : this(
        merchantId = merchantId,
        clientTransactionId = transaction.clientTransactionId,
        amountInCents = transaction.amountInCents,
        currency = transaction.currency.name.lowercase(),
        paymentMethodInfo = mapOf(
            "paymentMethod" to transaction.paymentType.onoSwitchName
        ),
        metadata = OnoMetadata(transaction).getMappedData()
    )

    /**
     * Same mapping as the constructor above, plus the card data under the "cardInfo" key next to
     * "paymentMethod".
     */
    private constructor(merchantId: String, transaction: ATransaction, cardInfo: CardInfo)
            : this(
        merchantId = merchantId,
        clientTransactionId = transaction.clientTransactionId,
        amountInCents = transaction.amountInCents,
        currency = transaction.currency.name.lowercase(),
        paymentMethodInfo = mapOf(
            "paymentMethod" to transaction.paymentType.onoSwitchName,
            "cardInfo" to cardInfo.getMappedData()
        ),
        metadata = OnoMetadata(transaction).getMappedData()
    )

    /**
     * Returns a fixed mask instead of the generated data-class text, so no field value appears
     * when the body is turned into a string.
     */
    override fun toString(): String {
        return "***"
    }

    companion object {

        /**
         * Builds the body with no card info and sends no error message.
         */
        fun bodyFromTransaction(merchantId: String, transaction: ATransaction): OnoChargeTransactionBody {
            return OnoChargeTransactionBody(merchantId, transaction)
        }

        fun bodyFromTerminalAndTransaction(
            merchantId: String,
            terminal: Terminal,
            transaction: Transaction
        ): RetrievedBody<OnoChargeTransactionBody> {

            // SWIPE, CHIP and NFC each have a builder. Any other mode returns a null body with a
            // message that names the mode.
            return when (transaction.type) {
                PresentationMode.SWIPE -> {
                    swipeChargeBody(merchantId, terminal, transaction)
                }
                PresentationMode.CHIP -> {
                    chipChargeBody(merchantId, terminal, transaction)
                }
                PresentationMode.NFC     -> {
                    nfcChargeBody(merchantId, terminal, transaction)
                }

                else -> {
                    RetrievedBody(null, "${transaction.type} transaction not implemented yet")
                }
            }
        }

        private fun swipeChargeBody(
            merchantId: String,
            terminal: Terminal,
            transaction: Transaction
        ): RetrievedBody<OnoChargeTransactionBody> {

            // Swipe does not check its inputs: both the TLV and the transaction data are passed on
            // even when null.
            val cardInfo = CardInfo(
                terminal = terminal,
                fallbackHistory = transaction.fallbackHistory,
                tlv = transaction.authorizationTLV,
                transactionData = transaction.transactionData
            )

            return RetrievedBody(
                OnoChargeTransactionBody(merchantId, transaction, cardInfo)
            )
        }

        private fun chipChargeBody(
            merchantId: String,
            terminal: Terminal,
            transaction: Transaction
        ): RetrievedBody<OnoChargeTransactionBody> {
            // Chip needs the authorization TLV and passes no transaction data. A null TLV gives
            // the error result instead of a body.
            return transaction.authorizationTLV?.let {
                val cardInfo = CardInfo(
                    terminal = terminal,
                    fallbackHistory = transaction.fallbackHistory,
                    tlv = it
                )

                RetrievedBody(
                    OnoChargeTransactionBody(merchantId, transaction, cardInfo)
                )
            } ?: RetrievedBody(null, "CHIP payments require a authorizationTLV")
        }

        private fun nfcChargeBody(
            merchantId: String,
            terminal: Terminal,
            transaction: Transaction
        ): RetrievedBody<OnoChargeTransactionBody> {

            // NFC fails only when both are null. For example, a null TLV with transaction data
            // present still builds a body.
            if (transaction.authorizationTLV == null && transaction.transactionData == null) {
                return RetrievedBody(null, "NFC body require TLV or transaction data")
            }

            val cardInfo = CardInfo(
                terminal = terminal,
                fallbackHistory = transaction.fallbackHistory,
                tlv = transaction.authorizationTLV,
                transactionData = transaction.transactionData
            )

            return RetrievedBody(
                OnoChargeTransactionBody(merchantId, transaction, cardInfo)
            )
        }
    }
}
