/*
 * Lists the payment methods, each with a lowercase onoSwitchName string.
 */
package com.melvavik.ono.common.modules.transaction.enums

enum class PaymentType(val onoSwitchName: String) {
    CARD("card"),
    MASTERPASS("masterpass"),
    CASH("cash")
}
