/*
 * Maps numeric cardholder verification method codes to short labels for printing on receipts.
 */
package com.melvavik.ono.common.modules.transaction.models

internal enum class CardholderVerificationMethod(
    val cvm: Int,
    val receiptDescription: String
) {
    FAIL_CVM_PROCESSING(0x00, "CVM Failed"),
    PLAINTEXT_PIN_OFFLINE(0x01, "Offline PIN"),
    ENCIPHERED_PIN_ONLINE(0x02, "Online PIN"),
    PLAINTEXT_PIN_OFFLINE_AND_SIGNATURE(0x03, "PIN & Sign"),
    ENCIPHERED_PIN_OFFLINE(0x04, "Offline PIN"),
    ENCIPHERED_PIN_OFFLINE_AND_SIGNATURE(0x05, "PIN & Sign"),
    SIGNATURE(0x1E, "Signature"),
    NO_CVM_REQUIRED(0x1F, "No CVM");

    companion object {
        /**
         * Linear search over all entries; a code not listed here gives null.
         */
        fun fromIntOrNull(value: Int): CardholderVerificationMethod? = values().find { it.cvm == value }
        /**
         * An unknown code prints "No CVM", the same label as NO_CVM_REQUIRED, so a receipt cannot
         * tell the two apart.
         */
        fun cvmNameOrUnknown(cvm: Int): String = fromIntOrNull(cvm)?.receiptDescription ?: "No CVM"
    }
}
