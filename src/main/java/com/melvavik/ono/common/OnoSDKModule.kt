/*
 * Contract for a pluggable SDK unit that contributes store listeners, state machines and command
 * drivers as plain lists.
 */
package com.melvavik.ono.common

import com.melvavik.ono.common.store.CommandDriver
import com.melvavik.ono.common.store.StateMachine
import com.melvavik.ono.common.store.StoreData
import com.melvavik.ono.common.store.StoreListener

interface OnoSDKModule {
    val storeListeners: List<StoreListener>
    val stateMachines: List<StateMachine<StoreData>>
    val commandDrivers: List<CommandDriver>
}
