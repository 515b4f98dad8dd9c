/*
 * Drives a two-type command queue on Robolectric's paused main looper, where each command's start
 * and execution timers run only when advance moves the fake clock. Every command may wait 2,000 ms
 * to start and may run for 1,000 ms. The service records which types actually ran, and dispatch
 * records the timeout actions the queue sends. Each test enqueues commands, advances the clock,
 * and then compares the running head, the run order and the recorded timeouts.
 */
package com.melvavik.ono.common.queue

import android.app.Application
import android.os.Looper
import com.melvavik.ono.common.OnoSdkTestHarness
import com.melvavik.ono.common.store.Action
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * The reader command queue runs one command at a time; a waiting command that doesn't start in
 * time gets StartTimeout, a running one that doesn't finish in time gets ExecutionTimeout.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, instrumentedPackages = ["com.melvavik.ono.common"])
class TerminalCommandQueueTest {

    private enum class Type : IQueueCommandType { CONNECT, READ_CARD }

    private val service = object : ISDKService {
        override val tag = "TestReader"
        val executed = mutableListOf<Type>()
    }

    /**
     * Filled only by dispatch; each timeout action is written as its command's type in brackets,
     * so the assertions compare plain strings.
     */
    private val dispatched = mutableListOf<String>()
    private val dispatch: (Action) -> Unit = { action ->
        when (action) {
            is QueueActions.StartTimeout -> dispatched += "StartTimeout(${action.queueCommand})"
            is QueueActions.ExecutionTimeout -> dispatched += "ExecutionTimeout(${action.queueCommand})"
            else -> dispatched += action.toString()
        }
    }
    private val queue = TerminalCommandQueue<ISDKService, Type>(service, dispatch)

    private fun command(type: Type) = QueueCommand<ISDKService, Type>(
        dispatch, service.tag, type, { service.executed += type },
        executionTimeoutMillis = 1_000L, startTimeoutMillis = 2_000L,
    )

    /**
     * Runs the main-looper tasks that fall due within the next millis of fake time; advance(0)
     * runs only what is already due.
     */
    private fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Before
    fun startSdk() {
        OnoSdkTestHarness.start()
        advance(0)
    }

    @Test
    fun aCommandThatNeverFinishesTimesOutAndTheWaitingOneMissesItsStart() {
        queue.performActionOnServiceWhenReady(command(Type.CONNECT))
        queue.performActionOnServiceWhenReady(command(Type.READ_CARD))
        advance(0)
        // advance(0) let the queue start its head: only CONNECT has run, and READ_CARD waits
        // behind it.
        assertEquals(listOf(Type.CONNECT), service.executed)
        assertEquals(Type.CONNECT, queue.getCurrentlyBusyAction())

        // dispatch only records, so nothing clears CONNECT after its execution timeout: it stays
        // the head, and READ_CARD keeps waiting.
        advance(1_000L)
        assertEquals(listOf("ExecutionTimeout(CONNECT)"), dispatched)

        // At 2,000 ms READ_CARD's start timer runs out; it was counted from when READ_CARD was
        // enqueued, not from CONNECT's timeout.
        advance(1_000L)
        assertEquals(listOf("ExecutionTimeout(CONNECT)", "StartTimeout(READ_CARD)"), dispatched)
    }

    @Test
    fun clearingTheFinishedHeadStartsTheNextAndStopsBothTimers() {
        queue.performActionOnServiceWhenReady(command(Type.CONNECT))
        queue.performActionOnServiceWhenReady(command(Type.READ_CARD))
        advance(500L)

        // At 500 ms the head is cleared, and READ_CARD starts with its own 1,000 ms execution
        // timer while its start timer stops. At 1,400 ms neither CONNECT's stopped timer nor
        // READ_CARD's timer has fired; at 1,600 ms only READ_CARD's has.
        queue.clearIfAction(Type.CONNECT)
        advance(900L)

        assertEquals(listOf(Type.CONNECT, Type.READ_CARD), service.executed)
        assertEquals(Type.READ_CARD, queue.getCurrentlyBusyAction())
        assertEquals(emptyList<String>(), dispatched)

        advance(200L)
        assertEquals(listOf("ExecutionTimeout(READ_CARD)"), dispatched)
    }

    @Test
    fun clearingACommandOfAnotherTypeLeavesTheHeadRunning() {
        queue.performActionOnServiceWhenReady(command(Type.CONNECT))
        advance(0)

        // The type does not match the running head, so nothing is cleared and CONNECT's timer
        // still fires at 1,000 ms.
        queue.clearIfAction(Type.READ_CARD)
        advance(1_000L)

        assertEquals(Type.CONNECT, queue.getCurrentlyBusyAction())
        assertEquals(listOf("ExecutionTimeout(CONNECT)"), dispatched)
    }

    @Test
    fun aSpecificallyClearedCommandGetsNoLateTimeout() {
        val connect = command(Type.CONNECT)
        val readCard = command(Type.READ_CARD)
        queue.performActionOnServiceWhenReady(connect)
        queue.performActionOnServiceWhenReady(readCard)
        advance(0)

        // The waiting command is removed first, so clearing the head afterwards leaves nothing to
        // start. Both timers stop, and 5,000 ms then pass without any timeout.
        queue.clearSpecificAction(readCard)
        queue.clearSpecificAction(connect)
        advance(5_000L)

        assertEquals(null, queue.getCurrentlyBusyAction())
        assertEquals(emptyList<String>(), dispatched)
    }
}
