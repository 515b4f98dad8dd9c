/*
 * Converts values between React Native bridge types and plain Kotlin collections in both
 * directions. Readable arrays and maps are walked recursively into Kotlin arrays and maps, and
 * Kotlin arrays, lists and maps are walked back into writable bridge objects. Any other object
 * goes through the shared Gson instance: it is written to JSON, read back as a generic map or
 * array, and then copied.
 */
package com.melvavik.printing.extensions

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.util.HashMap

val gson: Gson = GsonBuilder().setPrettyPrinting().create()

/**
 * Slots start as null, so an element of an unhandled type stays null at its index. Every number
 * becomes Double, so 3 from JavaScript reads as 3.0.
 */
fun ReadableArray.toArray(): Array<Any?> {
    val array = arrayOfNulls<Any>(size())
    for (i in 0 until size()) {
        when (this.getType(i)) {
            ReadableType.Null -> array[i] = null
            ReadableType.Boolean -> array[i] = getBoolean(i)
            ReadableType.Number -> array[i] = getDouble(i)
            ReadableType.String -> array[i] = getString(i)
            ReadableType.Map -> array[i] = getMap(i)?.toMap()
            ReadableType.Array -> array[i] = getArray(i)?.toArray()
            else -> {

            }
        }
    }

    return array
}

/**
 * The result is a HashMap, so key order is not kept. A key of an unhandled type is left out
 * entirely rather than set to null.
 */
fun ReadableMap.toMap(): Map<String, Any?> {
    val map = HashMap<String, Any?>()
    val iterator = keySetIterator()
    while (iterator.hasNextKey()) {
        val key = iterator.nextKey()
        when (this.getType(key)) {
            ReadableType.Null -> map[key] = null
            ReadableType.Boolean -> map[key] = getBoolean(key)
            ReadableType.Number -> map[key] = getDouble(key)
            ReadableType.String -> map[key] = getString(key)
            ReadableType.Map -> map[key] = getMap(key)?.toMap()
            ReadableType.Array -> map[key] = getArray(key)?.toArray()
            else -> {

            }
        }
    }

    return map
}

/**
 * Long is widened to Double, and lists are accepted because Gson yields lists for JSON arrays.
 * Elements of other types, such as Float, are not pushed, so later elements shift down.
 */
fun Array<Any?>.toWritableArray(): WritableArray {
    val writableArray = Arguments.createArray()
    forEach {
        when (it) {
            // Null elements are pushed as null, so every element keeps its index.
            null -> writableArray.pushNull()
            is Boolean -> writableArray.pushBoolean(it)
            is Double -> writableArray.pushDouble(it)
            is Int -> writableArray.pushInt(it)
            is Long -> writableArray.pushDouble(it.toDouble())
            is String -> writableArray.pushString(it)
            is Map<*, *> -> writableArray.pushMap((it as Map<String, Any?>).toWritableMap())
            is Array<*> -> writableArray.pushArray((it as Array<Any?>).toWritableArray())
            is List<*> -> writableArray.pushArray((it as List<Any?>).toTypedArray().toWritableArray())
            else -> {

            }
        }
    }

    return writableArray
}

fun Map<String, Any?>.toWritableMap(): WritableMap {
    val writableMap = Arguments.createMap()
    // Removing each entry after writing it empties only this copy and leaves the caller's map
    // unchanged.
    this.toMutableMap().run {
        val iterator = entries.iterator()
        while (iterator.hasNext()) {
            val (key, entry) = iterator.next()
            when (entry) {
                null -> writableMap.putNull(key)
                is Boolean -> writableMap.putBoolean(key, entry)
                is Double -> writableMap.putDouble(key, entry)
                is Int -> writableMap.putInt(key, entry)
                is Long -> writableMap.putDouble(key, entry.toDouble())
                is String -> writableMap.putString(key, entry)
                is Map<*, *> -> writableMap.putMap(key, (entry as Map<String, Any?>).toWritableMap())
                is Array<*> -> writableMap.putArray(key, (entry as Array<Any?>).toWritableArray())
                is List<*> -> writableMap.putArray(key, (entry as List<Any?>).toTypedArray().toWritableArray())
                else -> {

                }
            }

            iterator.remove()
        }
    }

    return writableMap
}

/**
 * Each element goes through Gson into a map, so every element must serialize to a JSON object.
 */
fun List<Any?>.toWritableArray(): WritableArray {
    val writableArray = Arguments.createArray()
    iterator().forEach {
        val map = it.serializeToMap()
        writableArray.pushMap(map.toWritableMap())
    }

    return writableArray
}

inline fun <reified T : Any?> T.toWritableArray(): WritableArray {
    return this.serializeToArray().toWritableArray()
}

inline fun <reified T : Any?> T.toWritableMap(): WritableMap {
    return this.serializeToMap().toWritableMap()
}

/**
 * By default, Gson returns JSON numbers as Double, objects as maps and arrays as lists. The
 * receiver must serialize to a JSON array.
 */
inline fun <reified T : Any?> T.serializeToArray(): Array<Any?> {
    val json = gson.toJson(this)
    return gson.fromJson(json, object : TypeToken<Array<Any?>>() {}.type)
}

/**
 * Example: an object with count = 3 and a null name gives {"count": 3}, because Gson skips null
 * fields by default, and then a map holding count = 3.0.
 */
inline fun <reified T : Any?> T.serializeToMap(): Map<String, Any?> {
    val json = gson.toJson(this)
    return gson.fromJson(json, object : TypeToken<Map<String, Any?>>() {}.type)
}
