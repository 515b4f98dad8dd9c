/*
 * Receives key press events and reports each to the listener as both a button value and the raw
 * key index.
 */
package com.melvavik.ono.android.miura.service.mpi

import com.miurasystems.miuralibrary.events.MpiEventHandler
import com.melvavik.ono.common.logging.Logger
import com.melvavik.ono.common.miura.OnoMiuraUtils
import com.melvavik.ono.common.miura.enums.OnoMiuraButton
import com.melvavik.ono.common.miura.service.miura.OnoMiuraListenerProtocol

class KeyPressEventHandler(private val listener: OnoMiuraListenerProtocol): MpiEventHandler<Any> {
    val TAG = OnoMiuraUtils.loggingTag("KeyPressEventHandler")

    override fun handle(value: Any) {
        // The event value must be a Number, or the cast throws ClassCastException, and it is
        // narrowed to Int before the typed overload handles it.
        handle((value as Number).toInt())
    }

    fun handle(keyIndex: Int) {
        Logger.d(TAG, "keyIndex: $keyIndex")
        listener.onKeyPressed(OnoMiuraButton.fromKeyIndex(keyIndex), keyIndex)
    }
}
