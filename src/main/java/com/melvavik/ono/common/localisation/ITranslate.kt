/*
 * A contract for looking up a localised string by key, locale and arguments.
 */
package com.melvavik.ono.common.localisation

interface ITranslate {
    fun string(key: String, locale: String?, defaultString: String, args: List<Any>?): String
}
