/*
 * Wraps one queued command, its action and two timers, a start timeout and an optional execution
 * timeout. When a timer fires, it logs an error and dispatches the matching QueueActions timeout,
 * passing this command as the reference. The caller arms the timers with the start methods and
 * disarms them with executionStarted, executionFinished or terminateCommand. Nothing here invokes
 * actionExecution itself.
 */
package com.melvavik.ono.common.queue

import com.melvavik.ono.common.OnoSDK
import com.melvavik.ono.common.logging.Logger
import com.melvavik.ono.common.store.Action
import com.melvavik.ono.common.store.Dispatcher
import com.melvavik.ono.common.timer.ITimerJob

class QueueCommand<SDKService: ISDKService, QueueCommandType: IQueueCommandType>(dispatch: (Action) -> Unit,
                                                                                 private val sdkServiceTag: String,
                                                                                 val commandType: QueueCommandType,
                                                                                 val actionExecution: (SDKService) -> Unit,
                                                                                 val executionTimeoutMillis: Long? = 15000L,
                                                                                 val startTimeoutMillis: Long = 10000L
) : Dispatcher(dispatch) {
    
    private var executionJob: ITimerJob? = null
    private var startJob: ITimerJob? = null

    fun startExecutionTimeout() {
        // When this is null, executionJob stays unset, so the safe-call cancels in
        // executionFinished and terminateCommand do nothing.
        if (executionTimeoutMillis != null) {
            executionJob = OnoSDK.timerFactory().startTimer(executionTimeoutMillis) {
                Logger.e(sdkServiceTag, "dispatching ExecutionTimeout: command=$commandType, executionTimeoutMillis=$executionTimeoutMillis")
                // The cast widens the generic parameters so this command fits the action's fixed
                // QueueCommand<ISDKService, IQueueCommandType> field. It is unchecked because
                // generic types are erased at runtime.
                @Suppress("UNCHECKED_CAST")
                dispatch(QueueActions.ExecutionTimeout(commandType, this as QueueCommand<ISDKService, IQueueCommandType>))
            }
        }
    }

    fun startStartTimeout() {
        startJob = OnoSDK.timerFactory().startTimer(startTimeoutMillis) {
            Logger.e(sdkServiceTag, "dispatching StartTimeout: command=$commandType, startTimeoutMillis=$startTimeoutMillis")
            @Suppress("UNCHECKED_CAST")
            dispatch(QueueActions.StartTimeout(commandType, this as QueueCommand<ISDKService, IQueueCommandType>))
        }
    }

    fun executionStarted() {
        // This cancels only the start timer; an armed execution timer keeps running.
        startJob?.cancel()
        Logger.d(sdkServiceTag, "$commandType Command Execution Started, Cancelling the start timeout")
    }

    fun executionFinished() {
        executionJob?.cancel()
        Logger.d(sdkServiceTag, "$commandType Command Execution Finished, Cancelling the execution timeout")
    }

    fun terminateCommand() {
        // Both timers are cancelled. Either one that was never started is skipped by the safe
        // call.
        startJob?.cancel()
        executionJob?.cancel()
        Logger.d(sdkServiceTag, "$commandType Command Terminated, Cancelling all command timeouts")
    }
}
