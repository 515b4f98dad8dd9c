/*
 * Lists three card-reading modes: NFC, insert and swipe.
 */
package com.melvavik.ono.common.dspread.enums

enum class TradeMode {
    NFC,
    INSERT,
    SWIPE
}
