/*
 * Declares a refund parameters type with no properties or methods.
 */
package com.melvavik.payment_ui_sdk.data.params

class RefundParameters
