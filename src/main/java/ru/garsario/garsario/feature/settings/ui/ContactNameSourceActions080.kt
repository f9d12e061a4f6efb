/*
 * Runs refresh and select actions for one owner value under a shared mutex taken with tryLock, so
 * a call made while another action holds it returns at once instead of waiting. Each action checks
 * enabled and owner before locking and again after, reports busy while it runs, and clears busy
 * and unlocks in finally.
 */
package ru.garsario.garsario.feature.settings.ui

import kotlinx.coroutines.sync.Mutex

internal class ContactNameSourceActions080(
    private val enabled: () -> Boolean,
    private val owner: () -> String?,
    private val canSelect: () -> Boolean,
    private val refreshOwner: suspend (String) -> Unit,
    private val selectOwner: suspend (String) -> Boolean,
    private val onBusy: (Boolean) -> Unit = {},
) {
    private val mutex = Mutex()

    fun confirmationOwner(): String? = if (enabled() && canSelect()) owner() else null

    suspend fun refresh() {
        if (!enabled()) return
        val captured = owner() ?: return
        if (!mutex.tryLock()) return
        try {
            // State may have changed before the lock was taken.
            if (!enabled() || owner() != captured) return
            onBusy(true)
            refreshOwner(captured)
        } finally {
            onBusy(false)
            mutex.unlock()
        }
    }

    suspend fun selectConfirmed(captured: String): Boolean {
        if (!enabled() || owner() != captured || !canSelect() || !mutex.tryLock()) return false
        return try {
            // State may have changed before the lock was taken.
            if (!enabled() || owner() != captured || !canSelect()) return false
            onBusy(true)
            val saved = selectOwner(captured)
            // A successful save alone is not enough: the result is false if the feature was
            // disabled or the owner changed while selectOwner ran.
            saved && enabled() && owner() == captured
        } finally {
            onBusy(false)
            mutex.unlock()
        }
    }
}
