/*
 * Holds exactly one of two values, a Left of type A or a Right of type B.
 */
package com.melvavik.ono.common.models

sealed class Either<A, B> {
    open class Left<A, B>(val value: A): Either<A, B>()
    open class Right<A, B>(val value: B): Either<A, B>()
}
