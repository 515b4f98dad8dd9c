/*
 * Lists terminal makers, each flagged for whether pairing is required, with a lenient lookup by
 * name.
 */
package com.melvavik.ono.common.modules.terminal.enums

enum class Manufacturer(val requirePairing: Boolean) {
    DSPREAD(false),
    MIURA(true),
    DATECS(false),
    KOZEN(false),
    NEXGO(false),
    UNKNOWN(false);


    companion object {
        /**
         * Matches names ignoring case, so "miura" gives MIURA; returns null when nothing matches
         * rather than UNKNOWN.
         */
        fun valueOrNull(manufacturer:String) = Manufacturer.values().find{it.name.equals(manufacturer, true)}
    }
}
