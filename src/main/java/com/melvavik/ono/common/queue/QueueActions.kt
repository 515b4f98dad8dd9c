/*
 * Actions raised by the command queue. The two timeout actions carry both the command type and the
 * QueueCommand whose timer fired. ServiceBusy holds the current and attempted command types.
 */
package com.melvavik.ono.common.queue

import com.melvavik.ono.common.store.Action

class QueueActions {

    class StartTimeout(val queueCommand: IQueueCommandType,
                       val actionReference: QueueCommand<ISDKService, IQueueCommandType>
    ): Action.LoggedOnDebugOnlyFullContent()

    class ExecutionTimeout(val queueCommand: IQueueCommandType,
                           val actionReference: QueueCommand<ISDKService, IQueueCommandType>
    ): Action.LoggedOnDebugOnlyFullContent()

    class ServiceBusy: Action.LoggedOnDebugOnlyFullContent() {
        var currentCommand: IQueueCommandType? = null
            private set
        var attemptedCommand: IQueueCommandType? = null
            private set
    }
}
