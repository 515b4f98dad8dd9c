package com.melvavik.ono.common.miura.models

/**
 * The terminal's operating system, as reported in its software info (type "M000-TESTOS", version
 * "7-15", for example).
 */
data class OnoMiuraOS(
    val type: String,
    val version: String,
) {
    /** A test OS (its type names TEST) takes the test builds of updates. */
    val isTest: Boolean
        get() = type.contains("TEST", ignoreCase = true)
}
