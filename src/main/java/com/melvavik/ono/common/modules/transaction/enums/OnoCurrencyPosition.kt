/*
 * Says which side of the amount the currency symbol goes on.
 */
package com.melvavik.ono.common.modules.transaction.enums

enum class OnoCurrencyPosition {
    LEFT, // R5.60
    RIGHT // 5.60EGP
}
