package ru.garsario.garsario.feature.auth.data

/**
 * A serialized cleanup section: [run]s an action under a fence. Returns true if
 * the action executed, false if fenced out.
 */
interface SessionCleanupFence {
    /**
     * A false result means the caller skips its cleanup, as wipeUserData does.
     */
    fun run(action: () -> Unit): Boolean
}
