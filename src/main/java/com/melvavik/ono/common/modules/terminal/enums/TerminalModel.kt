/*
 * Lists terminal models and whether each has RKI disabled, with helpers that map a model to a
 * display name, to an NFC ARPC requirement or from a raw string.
 */
package com.melvavik.ono.common.modules.terminal.enums

enum class TerminalModel(val rkiDisabled: Boolean) {
    QPOS_MINI(false),
    QPOS(false),
    M010(false),
    SHUTTLE(false),
    NEO(true),
    P3(false),
    P5(false),
    P12(false),
    N86(false),
    N6(false),
    UNKNOWN(false);

    /**
     * Only NEO is shown differently, as "blue_pad55"; tryValueOf on that text yields UNKNOWN, not
     * NEO.
     */
    override fun toString(): String {
        return when (this) {
            NEO -> "blue_pad55"
            else -> name
        }
    }

    companion object{
        /**
         * Only SHUTTLE and M010 return true.
         */
        fun requireArpcForNfc(model : TerminalModel) = when(model){
            SHUTTLE -> true
            M010 -> true
            else -> false
        }
        /**
         * The input is upper-cased first, so "p5" gives P5; any failure from valueOf yields
         * UNKNOWN.
         */
        fun tryValueOf(valueStr:String)  = try {
            valueOf(valueStr.uppercase())
        }catch (e:Exception){
            UNKNOWN
        }

        /**
         * QPOS and QPOS_MINI share one label, and UNKNOWN falls to the generic text.
         */
        fun describe(model : TerminalModel) = when (model) {
            M010 -> "Yoco PRO"
            SHUTTLE -> "Yoco LITE"
            QPOS, QPOS_MINI -> "Yoco GO"
            NEO -> "Yoco NEO"
            P3 -> "Yoco Print"
            P5 -> "Yoco Flagship"
            P12 -> "Yoco P12"
            N86 -> "Yoco Slip"
            N6 -> "Ono Outworlder"
            else -> "Card machine"
        }
    }
}
