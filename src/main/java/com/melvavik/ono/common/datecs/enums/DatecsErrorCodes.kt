/*
 * Lists Datecs error codes with their numeric values and turns a raw number back into a code.
 */
package com.melvavik.ono.common.datecs.enums

import java.util.NoSuchElementException

internal enum class DatecsErrorCodes(val value: Int) {
    DatecsErrNoError        (0x00),
    DatecsErrBusy           (0x26),
    DatecsErrAccept         (0x29),
    DatecsErrNoPaper        (0x30),
    DatecsErrTooHot         (0x31),
    DatecsErrNoConnected    (0x32),
    DatecsErrEndDay         (0x34),
    DatecsErrGeneral        (0x01);


    companion object {
        /**
         * Returns the first entry with a matching value; any unknown number, such as 0x99, falls
         * back to DatecsErrGeneral.
         */
        fun fromInt(value: Int) = try {
            DatecsErrorCodes.values().first { it.value == value }
        } catch (e: NoSuchElementException) {
            DatecsErrGeneral
        }
    }
}
