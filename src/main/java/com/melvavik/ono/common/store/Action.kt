package com.melvavik.ono.common.store

import kotlin.reflect.KClass

/**
 * enclosingClassName and fullName are computed once at construction from the runtime class's
 * qualified name. Both are null when that name is null.
 */
sealed class Action {
    interface ShrinkLoggedContent {
        fun omittingToString(): String
    }

    interface LoggedOnDebugOnly

    /**
     * For com.melvavik.ono.Foo.Bar this is "Foo" and fullName is "Foo.Bar". A segment starting with a
     * digit or other non-letter also counts as uppercase.
     */
    val enclosingClassName: String? = this.getEnclosingName()
    val fullName = this.actionGroupAndClassName()

    open abstract class FullContentOnLog : Action()

    open abstract class ContentOmittedOnLogAction(
        private val contentForLogging: Any? = null,
    ) : Action(), ShrinkLoggedContent {

        override fun omittingToString(): String {
            // With content this gives "Group.MyAction(content)". Without fullName it falls back to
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

    open abstract class LoggedOnDebugOnlyFullContent : FullContentOnLog(), LoggedOnDebugOnly

    open abstract class LoggedOnDebugOnlyContentOmitted(
        private val contentForLogging: Any? = null,
    ) : ContentOmittedOnLogAction(contentForLogging), LoggedOnDebugOnly

    override fun toString(): String {
        return this::class.simpleName ?: super.toString()
    }

    fun fullToString(): String {
        // With no enclosing name this yields ".Name".
        return "${enclosingClassName ?: ""}.${this}"
    }

    /**
     * Returns the first segment of the qualified class name that starts with an uppercase letter,
     * i.e. the outermost enclosing class name.
     */
    private fun getEnclosingName(): String? {
        val fullyQualifiedClassName = this::class.qualifiedName ?: return null

        return fullyQualifiedClassName
            .split(".")
            .find {
                // First segment starting with an uppercase letter
                it[0].uppercaseChar() == it[0]
            }
    }

    /** Joins all class name segments of the qualified class name, e.g. "Group.MyAction". */
    private fun actionGroupAndClassName(): String? {
        val fullyQualifiedClassName = this::class.qualifiedName ?: return null
        return fullyQualifiedClassName
            .split(".")
            .filter {
                // Keep only segments starting with an uppercase letter, i.e. class names
                it[0].uppercaseChar() == it[0]
            }
            .joinToString(".")
    }

    open abstract class Group

    abstract class ScheduledAction(
        scheduleId: String
    ) : FullContentOnLog() {
        /**
         * Uses the concrete subclass, so Foo.Bar with "42" gives "Foo.Bar_42". The differentiator
         * separates instances of the same class.
         */
        val scheduleId = Companion.scheduleId(this::class, scheduleId)

        companion object {
            /** Creates a unique scheduleId for this [klass]. */
            fun scheduleId(
                klass: KClass<out ScheduledAction>,
                differentiator: String,
            ): String {
                val shortName =
                    klass.qualifiedName?.split(".")?.filter {
                        // Keep only segments starting with an uppercase letter, i.e. class names
                        it[0].uppercaseChar() == it[0]
                    }?.joinToString(".") ?: klass.qualifiedName ?: klass.toString()
                return "${shortName}_$differentiator"
            }
        }
    }
}
