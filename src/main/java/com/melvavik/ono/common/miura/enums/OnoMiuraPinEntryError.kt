package com.melvavik.ono.common.miura.enums

/**
 * Why the terminal could not take an online PIN.
 */
enum class OnoMiuraPinEntryError {
    NO_PIN_KEY,
    INTERNAL_ERROR,
    INVALID_PARAM,
    UNKNOWN,
}
