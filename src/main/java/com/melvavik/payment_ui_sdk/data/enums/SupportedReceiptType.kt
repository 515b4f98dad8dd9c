/*
 * Lists four receipt options: SMS, email, print and view.
 */
package com.melvavik.payment_ui_sdk.data.enums

enum class SupportedReceiptType {

    SMS,
    EMAIL,
    PRINT,
    VIEW
}
