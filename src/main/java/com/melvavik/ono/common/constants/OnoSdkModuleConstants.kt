/*
 * Maps each supported hardware module to two fully qualified class names, one for its module class
 * and one for its service provider, kept as plain strings rather than class references. Each of
 * the six named objects implements ModuleInfo, and values gathers all six into one set that can be
 * walked in a fixed order.
 */
package com.melvavik.ono.common.constants

object OnoSdkModuleConstants {

    interface ModuleInfo {
        val moduleClass: String
        val serviceProviderClass: String
    }

    object KOZEN : ModuleInfo {
        override val moduleClass = "com.melvavik.ono.common.kozen.KozenModule"
        override val serviceProviderClass = "com.melvavik.ono.android.kozen.GetKozenService"
    }

    object INTEGRATED : ModuleInfo {
        override val moduleClass = "com.melvavik.ono.common.integratedTerminal.IntegratedTerminalModule"
        override val serviceProviderClass =
            "com.melvavik.ono.android.integratedTerminal.GetIntegratedTerminalService"
    }

    object DSPREAD : ModuleInfo {
        override val moduleClass = "com.melvavik.ono.common.dspread.DspreadModule"
        override val serviceProviderClass = "com.melvavik.ono.android.dspread.GetDspreadService"
    }

    object MIURA : ModuleInfo {
        override val moduleClass = "com.melvavik.ono.common.miura.MiuraModule"
        override val serviceProviderClass = "com.melvavik.ono.android.miura.GetMiuraService"
    }

    object DATECS : ModuleInfo {
        override val moduleClass = "com.melvavik.ono.common.datecs.DatecsModule"
        override val serviceProviderClass = "com.melvavik.ono.android.datecs.GetDatecsService"
    }

    object BLUETOOTH : ModuleInfo {
        override val moduleClass = "com.melvavik.ono.common.bluetooth.BluetoothModule"
        override val serviceProviderClass = "com.melvavik.ono.android.bluetooth.GetBluetoothService"
    }

    /**
     * setOf keeps insertion order, so iteration yields DATECS before MIURA even though MIURA is
     * declared after it.
     */
    val values: Set<ModuleInfo> = setOf(
        KOZEN,
        INTEGRATED,
        DSPREAD,
        DATECS,
        MIURA,
        BLUETOOTH
    )
}
