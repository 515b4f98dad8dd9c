package com.melvavik.ono.common.miura.enums

/**
 * The Miura keypad's function keys, by the key index the terminal reports for them.
 */
enum class OnoMiuraButton(val keyIndex: Int) {
    ACCEPT_BUTTON(13),
    CANCEL_BUTTON(27),
    DELETE_BUTTON(8);

    companion object {
        /** The button for a reported key index, or null for any other key (digits, for example). */
        fun fromKeyIndex(keyIndex: Int): OnoMiuraButton? = values().firstOrNull { it.keyIndex == keyIndex }
    }
}
