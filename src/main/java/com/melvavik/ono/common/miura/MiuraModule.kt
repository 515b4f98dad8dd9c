/*
 * Registers the Miura card-reader support with the SDK: one command driver built around the
 * supplied service, one state machine and no store listeners.
 */
package com.melvavik.ono.common.miura

import com.melvavik.ono.common.OnoSDKModule
import com.melvavik.ono.common.miura.service.OnoMiuraServiceProtocol
import com.melvavik.ono.common.miura.store.MiuraCommandDriver
import com.melvavik.ono.common.miura.store.MiuraStateMachine
import com.melvavik.ono.common.store.CommandDriver
import com.melvavik.ono.common.store.StateMachine
import com.melvavik.ono.common.store.StoreData
import com.melvavik.ono.common.store.StoreListener

class MiuraModule(miuraService: OnoMiuraServiceProtocol) : OnoSDKModule {
    override val commandDrivers: List<CommandDriver> = listOf(MiuraCommandDriver(miuraService))
    override val storeListeners: List<StoreListener> = listOf()
    /**
     * MiuraStateMachine is passed by name rather than constructed, so the same instance serves
     * every MiuraModule.
     */
    override val stateMachines: List<StateMachine<StoreData>> = listOf(MiuraStateMachine)
}
