/*
 * Holds the combined state of several named state machines and runs each dispatched action through
 * all of them in list order. A dispatch replaces the state map, records history outside
 * production, notifies listeners whose selected data changed and passes commands to the drivers.
 * It then dispatches the actions the machines returned, recursively and depth-first.
 */
package com.melvavik.ono.common.store

import com.melvavik.ono.common.enums.Environment
import com.melvavik.ono.common.logging.Logger
import com.melvavik.ono.common.store.StoreCommands.CommandDriverPresence
import com.melvavik.ono.common.store.events.StateUpdateEvent

class Store(
    stateMachines: List<StateMachine<out StoreData>>,
    private val commandDrivers: List<CommandDriver>,
    private val environment: Environment
)  {

    private val TAG = "OnoSDK> Store>"

    /**
     * Unchecked cast, so consumeAction takes any StoreData; each machine is only handed the entry
     * stored under its own name.
     */
    private val stateMachines = stateMachines as List<StateMachine<StoreData>>

    private var listeners = emptyList<StoreListener>()

    private var currentState: Map<String, StoreData> = HashMap<String, StoreData>(stateMachines.size)

    init {
        for (machine in stateMachines) {
            // A later machine with the same name overwrites the earlier entry.
            currentState = currentState.toMap() + Pair(machine.name, machine.initialState)
        }
    }

    private var stateHistory: List<StateUpdateEvent> = emptyList()

    fun addListener(storeListener: StoreListener){
        listeners = listeners + storeListener
    }

    fun updateAllListenersWithCurrentState() {
        listeners.forEach { it.callback(it.fetchData(currentState)) }
    }

    /**
     * Throws NullPointerException for a name that no constructor machine has.
     */
    fun stateForMachine(name: String) = currentState[name]!!

    fun dispatchAction(action: Action, dispatcherName: String) {

        if (action is Action.LoggedOnDebugOnly) {
            if (action is Action.ShrinkLoggedContent) Logger.d(TAG, "${action.omittingToString()} <${dispatcherName}")
            else Logger.d(TAG, "${action.fullToString()} <${dispatcherName}")
        } else {
            if (action is Action.ShrinkLoggedContent) Logger.i(TAG, "${action.omittingToString()} <${dispatcherName}")
            else Logger.i(TAG, "${action.fullToString()} <${dispatcherName}")
        }

        val actions = ArrayList<Pair<Action, String>>()

        // Every update below builds a new map, so this keeps the pre-action state for the listener
        // comparison.
        val oldState = currentState

        if (action is StoreActions.ClearStaleState && action.purgeStateHistory) {
            stateHistory = emptyList()
        }

        // Drivers are matched by exact runtime class, so a subclass does not count; the answer is
        // dispatched later as a follow-up from "Store".
        if (action is StoreActions.IsCommandDriverPresent) {
            val commandDriverPresent =
                commandDrivers.any { it::class == action.klass }
            actions.add(Pair(
                CommandDriverPresence(action.klass, commandDriverPresent),
                "Store"
            ))
        }

        for (machine in stateMachines) {
            // Each machine may return follow-up actions, which are tagged with its name plus
            // "StateMachine".
            val consumeResult = machine.consumeAction(stateForMachine(machine.name), action)

            currentState = currentState.toMap() + Pair(machine.name, consumeResult.state)

            consumeResult.actions?.let { resultActions ->
                actions.addAll(resultActions.map { Pair(it, machine.name + "StateMachine") })
            }
        }
        // History grows by one event per dispatch until a ClearStaleState with purgeStateHistory
        // empties it.
        if (!Environment.productionEnvs.contains(environment)) {
            stateHistory += StateUpdateEvent(
                action = action,
                newState = currentState,
                dispatcherName = dispatcherName
            )
        }

        listeners.forEach { listener ->
            val oldRootDataIfHasChange = listener.fetchData(oldState)
            val newRootDataIfHasChange = listener.fetchData(currentState)

            // The values are compared with equals, so an equal but new data object does not
            // trigger the callback.
            if (oldRootDataIfHasChange != newRootDataIfHasChange) {
                listener.callback(newRootDataIfHasChange) }
        }

        // Drivers receive the command only after state and listeners are updated.
        if (action is Command) {
            commandDrivers.forEach { it.receiveCommand(action) }
        }

        // Deal with intermediary actions first
        actions.filter { it.first !is Command }.forEach {
            // Each follow-up runs in full, including its own follow-ups, before the next one
            // starts.
            dispatchAction(action = it.first, dispatcherName = it.second)
        }

        // Then dispatch any commands that come after state has been resolved
        actions.filter { it.first is Command }.forEach {
            dispatchAction(action = it.first, dispatcherName = it.second)
        }
    }
}
