/*
 * Three currencies, named by their ISO 4217 codes.
 */
package com.melvavik.payment_ui_sdk.data.enums

enum class SupportedCurrency {

    ZAR,
    MUR,
    EGP
}
