/*
 * A process-wide localisation object that holds a translator, a formatter and a current locale.
 * The short forms of string and currencyAndAmount fill in the stored locale and pass the call to
 * the held implementation. instantiate must run first: calling either before it throws on the
 * uninitialised lateinit fields, which isInstantiated lets callers check.
 */
package com.melvavik.ono.common.localisation

import com.melvavik.ono.common.OnoSDK
import com.melvavik.ono.common.logging.Logger
import com.melvavik.ono.common.modules.transaction.enums.OnoCurrency

object Localise : ITranslate, IFormat {
    private val loggingTag = OnoSDK.loggingTag("ono", "Localise")

    private lateinit var translator: ITranslate
    private lateinit var formatter: IFormat

    var locale: String? = null
        set(value) {
            // A change is logged and stored only when the value differs, so setting the same
            // locale again does nothing.
            if (field != value) {
                Logger.i(loggingTag, "locale changed from '$field' to '$value'")
                field = value
            }
        }

    /**
     * The rename keeps this method from clashing with the JVM setter generated for the locale
     * property.
     */
    @JvmName("changeLocale")
    fun setLocale(locale: String?) {
        this.locale = locale
    }

    fun instantiate(iTranslator: ITranslate, iFormatter: IFormat) {
        instantiate(iTranslator, iFormatter, null)
    }

    /**
     * The two-argument overload passes null, so calling instantiate again without a locale also
     * clears any locale set before.
     */
    fun instantiate(iTranslator: ITranslate, iFormatter: IFormat, locale: String?) {
        translator = iTranslator
        formatter = iFormatter
        this.locale = locale
    }

    val isInstantiated: Boolean
        get() = this::translator.isInitialized && this::formatter.isInitialized

    fun string(key: String, defaultString: String, args: List<String>? = emptyList()): String {
        return string(key, locale, defaultString, args)
    }

    override fun string(key: String, locale: String?, defaultString: String, args: List<Any>?): String {
        return translator.string(key, locale, defaultString, args)
    }

    fun currencyAndAmount(amount: Number, currency: OnoCurrency): String {
        return currencyAndAmount(amount, locale, currency, "")
    }

    override fun currencyAndAmount(amount: Number, locale: String?, currency: OnoCurrency, defaultValue: String): String {
        return formatter.currencyAndAmount(amount, locale, currency, defaultValue)
    }
}
