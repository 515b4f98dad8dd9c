/*
 * Bundles the card reader's command driver, built around the supplied service, and its state
 * machine into one SDK module; it registers no store listeners, and each list is built once when
 * the module is constructed.
 */
package com.melvavik.ono.common.dspread

import com.melvavik.ono.common.OnoSDKModule
import com.melvavik.ono.common.dspread.service.DspreadServiceProtocol
import com.melvavik.ono.common.dspread.store.DspreadCommandDriver
import com.melvavik.ono.common.dspread.store.DspreadStateMachine
import com.melvavik.ono.common.store.CommandDriver
import com.melvavik.ono.common.store.StateMachine
import com.melvavik.ono.common.store.StoreData
import com.melvavik.ono.common.store.StoreListener

internal class DspreadModule(
    dspreadService: DspreadServiceProtocol
): OnoSDKModule {
    override val commandDrivers: List<CommandDriver> = listOf(
        DspreadCommandDriver(dspreadService)
    )

    override val stateMachines: List<StateMachine<StoreData>> = listOf(
        DspreadStateMachine
    )

    override val storeListeners: List<StoreListener> = emptyList()
}
