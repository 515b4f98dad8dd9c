/*
 * Lists the supported currencies with their symbol, numeric code, contactless limit in cents and
 * optional locale and symbol-position overrides. The companion looks a currency up by its enum
 * name.
 */
package com.melvavik.ono.common.modules.transaction.enums

enum class OnoCurrency(
        val symbol: String,
        val currencyCode: Int,
        val nfcLimitInCents: Long,
        val overrideLocale: String? = null,
        val overrideCurrencyPosition: OnoCurrencyPosition? = null
) {
    ZAR(
            symbol = "R",
            currencyCode = 710,
            nfcLimitInCents = 500_000_00L,
            overrideLocale = "en",
            overrideCurrencyPosition = OnoCurrencyPosition.LEFT
    ),
    MUR(
            symbol = "₨",
            currencyCode = 480,
            nfcLimitInCents = 0L
    ),
    EGP(
            symbol = "EGP",
            currencyCode = 818,
            nfcLimitInCents = 600_00L,
            overrideLocale = "en",
            overrideCurrencyPosition = OnoCurrencyPosition.RIGHT
    );

    companion object {
        /**
         * Matches the name ignoring case, so "zar" gives ZAR. An unknown or empty name gives null.
         */
        fun valueOrNull(currency: String) =
                values().firstOrNull { it.name.equals(currency, ignoreCase = true) }
        /**
         * Works the same way, but null or unmatched input falls back to ZAR.
         */
        fun value(currency: String?) =
                values().firstOrNull { it.name.equals(currency, ignoreCase = true) } ?: ZAR
    }
}
