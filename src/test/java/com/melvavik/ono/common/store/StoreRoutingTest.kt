/*
 * Runs one counting state machine and one recording command driver through a real Store to pin
 * down how it routes work. The tests check the order in which follow-up actions and commands reach
 * the machine, which of them reach drivers, when listeners fire, and how a driver-presence query
 * is answered. The machine and the driver each append class names to their own list, and the tests
 * compare those lists.
 */
package com.melvavik.ono.common.store

import com.melvavik.ono.common.enums.Environment
import com.melvavik.ono.common.store.StoreCommands.CommandDriverPresence
import org.junit.Assert.assertEquals
import org.junit.Test

class StoreRoutingTest {

    private class Tap : Action.FullContentOnLog()
    private class Echo : Action.FullContentOnLog()
    private class Beep : Command.FullContentOnLog()

    private data class Count(val taps: Int) : StoreData

    private val seenByMachine = mutableListOf<String>()
    private val seenByDriver = mutableListOf<String>()

    /** Counts taps; each tap is followed by a Beep command and an Echo action, in that order. */
    private val counter = object : StateMachine<Count> {
        override val name = "Counter"
        override val initialState = Count(0)
        override fun consumeAction(storeData: StoreData, action: Action): StateMachineResult<Count> {
            val state = castStoreData(storeData)
            seenByMachine += action::class.simpleName!!
            // Any action other than Tap returns the unchanged state, which is why Echo produces no
            // listener call.
            return when (action) {
                is Tap -> StateMachineResult(Count(state.taps + 1), listOf(Beep(), Echo()))
                else -> StateMachineResult(state)
            }
        }
    }

    private class RecordingDriver(val seen: MutableList<String>) : CommandDriver() {
        override fun receiveCommand(command: Command) {
            // The presence reply is written with its flag, so the test can tell the true answer
            // from the false one.
            seen += if (command is CommandDriverPresence) {
                "present=${command.isCommandDriverPresent}"
            } else {
                command::class.simpleName!!
            }
        }
    }

    private fun store() = Store(listOf(counter), listOf(RecordingDriver(seenByDriver)), Environment.DEVELOPMENT)

    @Test
    fun followUpActionsRunBeforeFollowUpCommandsAndOnlyCommandsReachDrivers() {
        store().dispatchAction(Tap(), "test")

        // The machine returns Beep before Echo, yet Echo is consumed first. Beep also passes
        // through the machine before it reaches the driver, and Echo never reaches the driver.
        assertEquals(listOf("Tap", "Echo", "Beep"), seenByMachine)
        assertEquals(listOf("Beep"), seenByDriver)
    }

    @Test
    fun listenersAreCalledOnlyWhenTheirDataChanges() {
        val store = store()
        val calls = mutableListOf<Any?>()
        // The selector reads the tap count; the test expects no call for the initial 0 at
        // registration.
        store.addListener(StoreListener({ (it["Counter"] as Count).taps }) { calls += it })

        store.dispatchAction(Tap(), "test")
        store.dispatchAction(Echo(), "test")
        store.dispatchAction(Tap(), "test")

        // Echo leaves the count at 1, so only the two Taps produce calls, with 1 and then 2.
        assertEquals(listOf<Any?>(1, 2), calls)
        assertEquals(Count(2), store.stateForMachine("Counter"))
    }

    @Test
    fun commandDriverPresenceIsAnsweredForTheExactDriverClass() {
        val store = store()

        store.dispatchAction(StoreActions.IsCommandDriverPresent(RecordingDriver::class), "test")
        // The base class gets false even though a RecordingDriver, a subclass of it, is
        // registered: the match is on the exact class.
        store.dispatchAction(StoreActions.IsCommandDriverPresent(CommandDriver::class), "test")

        assertEquals(listOf("present=true", "present=false"), seenByDriver)
        assertEquals(
            listOf("IsCommandDriverPresent", "CommandDriverPresence", "IsCommandDriverPresent", "CommandDriverPresence"),
            seenByMachine
        )
    }
}
