/*
 * Base for components that receive dispatched Commands and may ignore commands outside their own
 * group.
 */
package com.melvavik.ono.common.store

import kotlin.reflect.KClass

abstract class CommandDriver {
    abstract fun receiveCommand(command: Command)

    fun <CG : Command.Group> unhandledOrIgnored(
        command: Command,
        mustHandleCommandInGroup: KClass<CG>
    ) {
        // Throws only when the command's outermost class name equals the group's simple name.
        if (command.enclosingClassName == mustHandleCommandInGroup.simpleName) {
            throw NotImplementedError(
                "An operation is not implemented: ${this::class.simpleName} commandDriver should be handling this command: $command"
            )
        }
    }
}
