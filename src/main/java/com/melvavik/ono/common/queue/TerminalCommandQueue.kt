package com.melvavik.ono.common.queue

import com.melvavik.ono.common.dispatchOnMain
import com.melvavik.ono.common.logging.Logger
import com.melvavik.ono.common.store.Action
import com.melvavik.ono.common.store.Dispatcher

/**
 * Serialises commands to the SDK service: the head of the list is the executing command and the
 * rest wait. Every change to the list runs inside dispatchOnMain.
 */
class TerminalCommandQueue<SDKService : ISDKService, QueueCommandType : IQueueCommandType>(
    private val sdkService: SDKService,
    dispatch: (Action) -> Unit,
) : Dispatcher(dispatch) {

    /**
     * Reassigned with new immutable lists, never mutated in place.
     */
    private var commandsQueue = listOf<QueueCommand<SDKService, QueueCommandType>>()

    /**
     * Returns the service directly and bypasses the queue and its timeouts.
     */
    fun performNonBlockingActionOnService(): SDKService {
        return sdkService
    }

    fun performActionOnServiceWhenReady(queueCommand: QueueCommand<SDKService, QueueCommandType>) {
        dispatchOnMain {
            // Captured before appending. A command added to an empty queue runs at once; otherwise
            // only its start timeout begins.
            val currentActionExecuting = commandsQueue.firstOrNull()
            commandsQueue = commandsQueue + queueCommand
            Logger.d(sdkService.tag, "Adding action of type: ${queueCommand.commandType}, size now: ${commandsQueue.size}")

            if (currentActionExecuting == null) {
                Logger.d(sdkService.tag, "Service was ready, executing action of type: ${queueCommand.commandType} immediately")
                queueCommand.startExecutionTimeout()
                queueCommand.actionExecution.invoke(sdkService)
            } else {
                Logger.d(sdkService.tag, "Service not yet ready, queueing action of type: ${queueCommand.commandType}, currently busy action: ${currentActionExecuting.commandType}")
                queueCommand.startStartTimeout()
            }
        }
    }

    fun clearAllEnqueuedCommands() {
        dispatchOnMain {
            Logger.d(sdkService.tag, "clearAllEnqueuedCommands: Clearing all ${commandsQueue.size} commands from the terminal command queue")
            // Terminates every command, including the one currently executing.
            commandsQueue.forEach { it.terminateCommand() }
            commandsQueue = listOf()
        }
    }

    /**
     * Checks if the currently executing action's action type is in the list of actions we can clear.
     * If the current command's type is not in the list, we will do nothing and the action might time out.
     */
    fun clearIfOneOfActions(actions: Set<QueueCommandType>) {
        dispatchOnMain {
            val currentActionExecuting = commandsQueue.firstOrNull()

            if (currentActionExecuting != null && actions.contains(currentActionExecuting.commandType)) {
                currentActionExecuting.executionFinished()
                // The head is finished before it is dropped, so executeNextAction then starts the
                // new head.
                commandsQueue = commandsQueue.drop(1)
                Logger.d(sdkService.tag, "clearIfAction: $actions. Removed action of type: ${currentActionExecuting.commandType}. ${commandsQueue.size} actions still in queue")
                executeNextAction()
            } else {
                Logger.d(sdkService.tag, "clearIfAction: $actions ignored current commandType is: ${currentActionExecuting?.commandType}")
            }
        }
    }

    /**
     * Callers must already have dropped the finished head. On an empty queue this does nothing.
     */
    private fun executeNextAction() {
        val nextActionToExecute = commandsQueue.firstOrNull()
        if (nextActionToExecute != null) {
            nextActionToExecute.executionStarted()
            nextActionToExecute.startExecutionTimeout()
            nextActionToExecute.actionExecution.invoke(sdkService)
            Logger.d(sdkService.tag, "Action got to front of queue, executing action of type: ${nextActionToExecute.commandType}")
        }
    }

    // Checks if the currently executing action's type is equal to the provided type before clearing it.
    // If the current action is determined to be the same type, we will
    // execute the next one if there is one and the action will clear.
    // If the current action is determined to not be the same type, we will do nothing and another action might time out.
    fun clearIfAction(actionType: QueueCommandType) {
        clearIfOneOfActions(setOf(actionType))
    }

    /**
     * Clears a particular QueueCommand<SDKService, QueueCommandType> specifically
     */
    fun clearSpecificAction(queueCommand: QueueCommand<SDKService, QueueCommandType>) {
        dispatchOnMain {
            // Only removing the head starts the next command; removing a waiting command leaves
            // the executing one running.
            val commandIsCurrentlyExecuting = commandsQueue.firstOrNull() == queueCommand
            // The cleared command's timers stop with it, so no timeout arrives for it later.
            queueCommand.terminateCommand()
            if (commandIsCurrentlyExecuting) {
                Logger.d(sdkService.tag, "clearSpecificAction: ${queueCommand.commandType} was head of queue")
                commandsQueue = commandsQueue.drop(1)
                executeNextAction()
            } else {
                // remove the action if it's found somewhere in the queue
                val oldSize = commandsQueue.size
                // Removes every equal entry, and does nothing if the command is absent.
                commandsQueue = commandsQueue.filter { it != queueCommand }
                val newSize = commandsQueue.size

                Logger.d(sdkService.tag, "clearSpecificAction with type: ${queueCommand.commandType}, removed successfully: ${oldSize != newSize}. Action was not head of queue, and next action not started.")
            }
        }
    }

    /**
     * Null when the queue is empty.
     */
    fun getCurrentlyBusyAction(): QueueCommandType? {
        return commandsQueue.firstOrNull()?.commandType
    }

    val sdkServiceTag = sdkService.tag
}
