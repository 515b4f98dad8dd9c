/*
 * Mirrors the Action logging variants for commands: a subclass logs its full content, or its class
 * path plus optional content through omittingToString, and the debug-only variants also carry the
 * LoggedOnDebugOnly marker.
 */
package com.melvavik.ono.common.store

sealed class Command : Action() {

    abstract class Group() : Action.Group()

    abstract class FullContentOnLog() : Command()

    abstract class ContentOmittedOnLogCommand(
        private val contentForLogging: Any? = null
    ) : Command(), ShrinkLoggedContent {

        override fun omittingToString(): String {
            // With content 42 this gives "Group.MyCommand(42)", and a null fullName falls back to
            // the simple class name.
            return fullName?.let {
                if (contentForLogging == null) {
                    it
                } else {
                    "$it($contentForLogging)"
                }
            } ?: super.toString()
        }
    }

    abstract class LoggedOnDebugOnlyFullContent() : FullContentOnLog(), LoggedOnDebugOnly

    abstract class LoggedOnDebugOnlyContentOmitted(
        private val contentForLogging: Any? = null
    ) : ContentOmittedOnLogCommand(contentForLogging), LoggedOnDebugOnly
}
