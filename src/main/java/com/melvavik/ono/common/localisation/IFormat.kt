/*
 * A contract for rendering an amount with its currency in a locale.
 */
package com.melvavik.ono.common.localisation

import com.melvavik.ono.common.modules.transaction.enums.OnoCurrency

interface IFormat {
    fun currencyAndAmount(amount: Number, locale: String?, currency: OnoCurrency, defaultValue: String): String
}
