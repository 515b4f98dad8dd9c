/*
 * Lists the possible charge outcomes, each paired with the lowercase string used to represent it.
 */
package com.melvavik.ono.common.modules.transaction

enum class ChargeResult(val value: String) {
    CHARGE_ERROR("error"),
    CHARGE_PENDING("pending"),
    CHARGE_APPROVED("approved"),
    CHARGE_DECLINED("declined"),
    CHARGE_REVERSED("reversed"),
    CHARGE_CANCELLED("cancelled"),
    CHARGE_APPROVED_CONFIRMED("approved_confirmed");

    companion object {
        /**
         * Matching ignores case, so "APPROVED" gives CHARGE_APPROVED; an unknown string returns
         * null rather than throwing.
         */
        fun fromStringValue(value: String): ChargeResult? {
            return values().find { it.value.equals(value, ignoreCase = true) }
        }
    }
}
