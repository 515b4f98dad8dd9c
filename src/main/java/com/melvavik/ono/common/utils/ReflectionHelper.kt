/*
 * Resolves a class by its fully qualified name and holds one target instance, which is either a
 * Kotlin object's INSTANCE field or built by the first public constructor. invoke then runs a
 * method on that instance. If the class cannot be found, every call below returns null.
 */
package com.melvavik.ono.common.utils

import java.lang.reflect.Method

class ReflectionHelper(fqName: String) {
    private val fqClassName: String = fqName
    private val fqClass: Class<*>? = try {
        Class.forName(fqName)
    } catch (e: Exception) {
        null
    }
    private var instance: Any? = null

    fun loadObject(): ReflectionHelper {
        instance = fqClass?.getField("INSTANCE")?.get(null)
        return this
    }

    fun loadInstance(vararg varargs: Any?): ReflectionHelper {
        // Arguments must fit whichever constructor the array lists first.
        instance = fqClass?.constructors?.firstOrNull()?.newInstance(*varargs)
        return this
    }

    // Returns the first public method whose name contains the given text
    fun getMethod(methodName: String): Method? = fqClass?.methods?.first { it.name.contains(methodName) }

    fun invoke(methodName: String, vararg varargs: Any?): Any? {
        return getMethod(methodName)?.invoke(instance, *varargs)
    }

    fun getInstance() = instance
}
