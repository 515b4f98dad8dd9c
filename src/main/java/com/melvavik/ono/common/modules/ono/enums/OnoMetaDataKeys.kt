/*
 * String keys for metadata entries, each exposed through its value.
 */
package com.melvavik.ono.common.modules.ono.enums

enum class OnoMetaDataKeys(val value: String) {
    INTEGRATOR("integrator"),
    INTEGRATOR_UUID("integratorUUID"),
    TIP_AMOUNT_IN_CENTS("tipAmountInCents")
}
