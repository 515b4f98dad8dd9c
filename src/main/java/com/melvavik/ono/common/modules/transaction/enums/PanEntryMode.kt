/*
 * Maps numeric card-entry codes to a long description, a short label and the payment type each
 * code implies. fromIntOrNull turns a code back into its entry.
 */
package com.melvavik.ono.common.modules.transaction.enums

/**
 * Enum describing the method of entry for a specific transaction.
 */
enum class PanEntryMode(val value: Int,
                        val description: String,
                        val shortDescription: String,
                        val paymentType: PaymentType?,
) {
    /**
     * This entry and SAME_AS_ORIGINAL_TRANSACTION have no payment type, so callers must handle a
     * null paymentType.
     */
    UNKNOWN_PAN_ENTRY_MODE(0, "Unknown how the card number was presented", "Unknown", null),
    MANUAL(1, "Card number was manually typed via key pad", "Manual", PaymentType.CARD),
    MAGNETIC_STRIPE(2, "Magnetic stripe (possibly constructed manually). CVV may not be checked.", "Magstripe", PaymentType.CARD),
    /**
     * BAR_CODE and OCR both map to MASTERPASS and share the label "QR".
     */
    BAR_CODE(3, "Bar code", "QR", PaymentType.MASTERPASS),
    OCR(4, "OCR", "QR", PaymentType.MASTERPASS),
    CHIP_WITH_CVV(5, "Integrated circuit card (ICC). CVV can be checked.", "CHIP", PaymentType.CARD),
    CONTACTLESS_ICC(7, "Auto entry via contactless integrated circuit card (ICC)", "Contactless EMV", PaymentType.CARD),
    /**
     * Codes are not contiguous, and 6 has no entry.
     */
    MAGNETIC_STRIPE_WITH_CVV(90, "Magnetic stripe as read from track 2. CVV can be checked.", "Magstripe", PaymentType.CARD),
    CONTACTLESS_MAGNETIC_STRIPE(91, "Auto entry via contactless magnetic stripe", "Contactless MSD", PaymentType.CARD),
    CHIP_WITHOUT_CVV(95, "Integrated circuit card (ICC). CVV may not be checked.", "CHIP", PaymentType.CARD),
    SAME_AS_ORIGINAL_TRANSACTION(99, "Same as original transaction (Note: Only valid for a transaction linked to a previous transaction, where it is not financially related to the previous transaction.)", "Unknown", null);

    companion object {
        /**
         * Does a linear search by value, so an unmapped code such as 6 or 8 returns null.
         */
        fun fromIntOrNull(value: Int): PanEntryMode? {
            return values().firstOrNull { it.value == value }
        }
    }
}
