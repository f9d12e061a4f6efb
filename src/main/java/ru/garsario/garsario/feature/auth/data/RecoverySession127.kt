package ru.garsario.garsario.feature.auth.data

import kotlinx.coroutines.flow.Flow

/**
 * Session operations that recovery goes through. A recovery submit
 * captures the ownership snapshot up front and commits its result
 * only while that owner still owns the session. [changes] lets a
 * page drop a stale recovery UI the moment the session changes.
 */
interface RecoverySession127 {
    /** Snapshot the current session ownership. */
    fun capture(): RecoveryOwner127

    /**
     * Run [action] if [owner] still owns the session. Returns whether
     * the action ran.
     */
    fun commit(owner: RecoveryOwner127, action: () -> Unit): Boolean

    /** Emits on every session ownership change. */
    val changes: Flow<Unit>
}
