@file:JvmName("DataResultKt")

package com.melvavik.shared.data.result

/**
 * Subtype checks; a null result makes all three false.
 */
val DataResult<*>.failed
    get() = result is StatusResult.Error

val DataResult<*>.succeeded
    get() = result is StatusResult.Success

val DataResult<*>.isLoading
    get() = result is StatusResult.Loading
