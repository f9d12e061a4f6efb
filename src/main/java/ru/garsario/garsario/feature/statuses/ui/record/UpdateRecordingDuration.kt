/*
 * Polls the time since startedAt until cancelled, publishing it into state and handing the stop at
 * the limit to enqueue.
 */
package ru.garsario.garsario.feature.statuses.ui.record

import android.os.SystemClock
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive

/** Тикает Duration каждые ~100 мс; на лимите ставит авто-стоп в очередь. */
private suspend fun RecordVideoViewModel.updateRecordingDuration(startedAt: Long) {
    while (coroutineContext.isActive) {
        delay(100L)
        // startedAt must come from elapsedRealtime, or this difference is meaningless.
        val elapsed = SystemClock.elapsedRealtime() - startedAt
        // The clamp keeps the shown time at or below the limit, e.g. 60100 becomes 60000.
        _state.update { it.copy(elapsedMs = elapsed.coerceAtMost(maxDurationMs)) }
        if (elapsed >= maxDurationMs) {
            enqueue { stopAndPreviewAtMaxDuration() }
            return
        }
    }
}
