/*
 * Declares a command that records whether a given CommandDriver class is present, compared by
 * value over the driver class and the flag.
 */
package com.melvavik.ono.common.store

import kotlin.reflect.KClass

class StoreCommands {
    internal class CommandDriverPresence(val commandDriverClass: KClass<out CommandDriver>,
                                         val isCommandDriverPresent: Boolean) :
        Command.ContentOmittedOnLogCommand(commandDriverClass.simpleName to isCommandDriverPresent) {
        override fun toString() = "CommandDriverPresence(commandDriverClass=$commandDriverClass, isCommandDriverPresent=$isCommandDriverPresent)"
        override fun equals(other: Any?) = this === other || other is CommandDriverPresence && commandDriverClass == other.commandDriverClass && isCommandDriverPresent == other.isCommandDriverPresent
        /**
         * Adds 1 or 0 for the flag to the class hash, so instances equal under equals always hash
         * alike.
         */
        override fun hashCode(): Int = 31 * commandDriverClass.hashCode() + if (isCommandDriverPresent) 1 else 0
    }
}
