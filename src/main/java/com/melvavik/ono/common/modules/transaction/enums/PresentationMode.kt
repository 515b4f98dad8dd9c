/*
 * Lists how a card was presented. isChip is true only for CHIP and NFC_FALLBACK_TO_CHIP.
 */
package com.melvavik.ono.common.modules.transaction.enums

enum class PresentationMode {
    NFC, CHIP, SWIPE, PHONE, CHIP_FALLBACK_TO_SWIPE, NFC_FALLBACK_TO_CHIP, RETRY, UNSUPPORTED_CARD;

    val isChip get() = setOf(CHIP, NFC_FALLBACK_TO_CHIP).contains(this)
}
