@file:JvmName("AndroidPersistentStorageKt")

package com.melvavik.ono.android.persist

fun Collection<String>.toKeys(): Set<String> {
    return filter {
        it.endsWith(".value")
    }.map {
        it.removeSuffix(".value")
    }.toSet()
}

fun String.dotValue(): String = "$this.value"

fun String.dotDate(): String = "$this.date"
