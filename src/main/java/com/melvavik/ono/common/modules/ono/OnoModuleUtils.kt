/*
 * Returns a masked PAN's first six characters, or null if shorter.
 */
package com.melvavik.ono.common.modules.ono

internal object OnoModuleUtils {

    fun getBinFromMaskedPan(maskedPan: String?): String? {
        return maskedPan?.takeIf { it.length > 5 }?.let { it.substring(0, 6) }
    }

}
