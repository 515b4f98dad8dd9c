/*
 * Bundles the Datecs parts of the SDK: two command drivers that both wrap the same service
 * instance, the Datecs state machine, and no store listeners.
 */
package com.melvavik.ono.common.datecs

import com.melvavik.ono.common.OnoSDKModule
import com.melvavik.ono.common.datecs.service.DatecsServiceProtocol
import com.melvavik.ono.common.datecs.store.DatecsCommandDriver
import com.melvavik.ono.common.datecs.store.DatecsStateMachine
import com.melvavik.ono.common.modules.print.OnoPrinterCommandDriver
import com.melvavik.ono.common.modules.print.OnoPrinterService
import com.melvavik.ono.common.store.CommandDriver
import com.melvavik.ono.common.store.StateMachine
import com.melvavik.ono.common.store.StoreData
import com.melvavik.ono.common.store.StoreListener

class DatecsModule(datecsService: DatecsServiceProtocol): OnoSDKModule {

    /**
     * The cast requires the passed service to also implement OnoPrinterService; otherwise
     * constructing the module throws ClassCastException.
     */
    override val commandDrivers: List<CommandDriver> =
        listOf(
            DatecsCommandDriver(datecsService),
            OnoPrinterCommandDriver(datecsService as OnoPrinterService)
        )

    override val stateMachines: List<StateMachine<StoreData>> =
        listOf(DatecsStateMachine)

    override val storeListeners: List<StoreListener> = emptyList()

}
