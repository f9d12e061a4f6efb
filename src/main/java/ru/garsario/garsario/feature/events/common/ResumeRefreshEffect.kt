package ru.garsario.garsario.feature.events.common

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

/** Pause-or-dispose result of a resume-time refresh; there is nothing to undo on pause. */
class ResumeRefreshEffect(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    /**
     * Nothing to cancel on pause; the refresh is left to finish on its own.
     */
    override fun runPauseOrOnDisposeEffect() = Unit
}
