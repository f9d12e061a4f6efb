package ru.garsario.garsario.core.calls.engine

/** Обновляет фазу звонка, когда истечёт остаток текущей секунды. */
internal suspend fun GroupCallEngine.refreshPhaseAfter(since: Long) {
    // For example, since 250 waits 750 ms; since 1000 or more does not wait.
    kotlinx.coroutines.delay(1000 - since)
    phaseTimer = null
    refreshPhase()
}
