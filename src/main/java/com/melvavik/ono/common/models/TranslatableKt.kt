@file:JvmName("TranslatableKt")

package com.melvavik.ono.common.models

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
