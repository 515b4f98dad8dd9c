package com.melvavik.ono.common.models

import com.melvavik.ono.common.localisation.Localise

/**
 * Represents a String that possibly needs to be translated.
 *
 * key: any String containing the (valid) key to use to lookup the translation
 * from a set of string locales
 * defaultValue: the basic fallback String to display if a valid translation
 * cannot be found
 * args: any arguments that may be used to construct/format the final String
 */
class Translatable(
    val key: String? = null,
    val defaultValue: String,
    val args: List<String> = emptyList()
) {
    companion object {
        fun NO_TRANSLATION(defaultValue: String) = Translatable(
            key = "",
            defaultValue = defaultValue
        )
    }

    /**
     * A null key skips the lookup and returns defaultValue. An empty key, as set by
     * NO_TRANSLATION, still goes through Localise.string.
     */
    fun translated() =
        key?.let { Localise.string(it, defaultValue, args) }
            ?:defaultValue

    /**
     * Always passes an empty key, so key is never used here, even when set.
     */
    override fun toString(): String =
        @Suppress("EXPERIMENTAL_API_USAGE")
        Localise.string("", defaultValue, args)
}

/**
 * Convenient and readable way of returning a Translatable for a
 * non-translated, regular String
 */
inline infix operator fun String?.rem(alt: Translatable): Translatable =
    this?.let { Translatable.NO_TRANSLATION(it) } ?: alt

/**
 * Lets -"text" wrap a plain String without translation.
 */
inline operator fun String.unaryMinus(): Translatable =
    Translatable.NO_TRANSLATION(this)
