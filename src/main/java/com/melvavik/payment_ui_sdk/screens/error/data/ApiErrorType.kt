/*
 * Lists the two kinds of API error: a general one and a network one.
 */
package com.melvavik.payment_ui_sdk.screens.error.data

enum class ApiErrorType {
    API_ERROR, API_NETWORK
}
