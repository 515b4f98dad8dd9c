/*
 * Turns resource keys and amounts into locale-specific text. Strings are looked up by key in the
 * app's string resources under a per-call locale, and the caller's default string is used when the
 * key is blank or the lookup fails. Amounts are laid out by hand when the currency forces a symbol
 * position, and are otherwise passed to the platform currency formatter. A null locale becomes the
 * device default through localeFrom.
 */
package com.melvavik.ono.android.localisation

import android.content.Context
import android.content.res.Configuration
import com.melvavik.ono.common.localisation.IFormat
import com.melvavik.ono.common.localisation.ITranslate
import com.melvavik.ono.common.modules.transaction.enums.OnoCurrency
import com.melvavik.ono.common.modules.transaction.enums.OnoCurrencyPosition
import java.text.DecimalFormat
import java.util.Currency
import java.util.Locale
import java.text.NumberFormat

class AndroidLocalise(private val context: Context) : ITranslate, IFormat {
    override fun string(key: String, locale: String?, defaultString: String, args: List<Any>?) : String {
        if (key.isBlank()) {
            return if (args == null || args.isEmpty()) {
                defaultString
            } else {
                String.format(defaultString, *args.toTypedArray())
            }
        }

        // A copy is changed rather than the context's own configuration, so setting the locale
        // affects only this lookup.
        val configuration = Configuration(context.resources.configuration)

        // An unknown key yields 0, and getString then throws; the catch below falls back to
        // defaultString.
        val resourceId = context.resources.getIdentifier(key, "string", context.packageName)
        configuration.setLocale(localeFrom(locale))

        return try {
            if (args == null) {
                context.createConfigurationContext(configuration).resources.getString(resourceId)
            } else {
                context.createConfigurationContext(configuration).resources.getString(resourceId, *args.toTypedArray())
            }
        } catch (e: Exception) {
            if (args == null || args.isEmpty()) {
                defaultString
            } else {
                String.format(defaultString, *args.toTypedArray())
            }
        }
    }

    override fun currencyAndAmount(amount: Number, locale: String?, currency: OnoCurrency, defaultValue: String) : String {
        return try {
            var formattedString: String? = null

            if (currency.overrideCurrencyPosition != null) {
                // The number is formatted with space grouping and exactly two decimals, so 1234.5
                // becomes "1 234.50" under an English locale, before the symbol is attached.
                val formatter = NumberFormat.getNumberInstance(localeFrom(currency.overrideLocale ?: locale)) as DecimalFormat

                val symbols = formatter.decimalFormatSymbols
                symbols.groupingSeparator = ' '
                formatter.decimalFormatSymbols = symbols

                formatter.isGroupingUsed = true
                formatter.maximumFractionDigits = 2
                formatter.minimumFractionDigits = 2

                formattedString = formatter.format(amount)


                formattedString = String.format(
                    if (currency.overrideCurrencyPosition == OnoCurrencyPosition.LEFT) {
                        currency.symbol + formattedString
                    } else {
                        "$formattedString ${currency.symbol}"
                    }
                )
            }

            // This runs only when no override position was set, and uses the currency name as its
            // ISO code. A name that is not a valid code throws, and the catch returns
            // defaultValue.
            if (formattedString == null) {
                val formatter = NumberFormat.getCurrencyInstance(localeFrom(currency.overrideLocale ?: locale))

                formatter.currency = Currency.getInstance(currency.name)
                formattedString = formatter.format(amount)
            }

            formattedString
        } catch (e: Exception) {
            defaultValue
        }
    }

    private fun localeFrom(maybeLocale: String?): Locale {
        // The whole string is taken as the language part of the locale.
        return maybeLocale?.let{ Locale(it) } ?: Locale.getDefault()
    }
}
