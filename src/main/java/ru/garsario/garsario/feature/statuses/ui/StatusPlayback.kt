/*
 * Drives the media of one status page. update, the media callbacks, taps and holds change flags,
 * and sync turns them into play or pause of the video, or into a photo timer, plus a view timer. A
 * video end or an elapsed photo timer sets pendingCompletion. finishPending then calls tryFinish
 * or onFinished and sets advanced, which blocks further finishing until the page changes. A view
 * is reported at most once per instance, after VIEW_AFTER_MS of play, and never when mine is set.
 * After dispose, update and sync do nothing.
 */
package ru.garsario.garsario.feature.statuses.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * StatusPlayback
 * Управляет одним активным медиа на странице:
 * - воспроизведение видео;
 * - фиксированное время фото;
 * - удержание;
 * - владение ровно одним отсчётом просмотра;
 * - автопереход только после готовности медиа.
 */
class StatusPlayback(
    private val isPhoto: Boolean,
    private val mine: Boolean,
    private val scope: CoroutineScope,
    private val photoDurationMs: () -> Long,
    private val onViewCounted: () -> Unit,
    private val onFinished: () -> Unit,
    private val photoReadyInitially: Boolean = true,
    private val tryFinish: (() -> Boolean)? = null,
    private val preservePhotoProgress: Boolean = false,
    private val holdVideo: Boolean = false,
) {
    private var video: StatusVideoSink? = null
    private var active = false
    private var pendingCompletion = false
    private var advanced = false
    private var allowed = false
    private var finishing = false
    private var disposed = false

    private var viewCounted = false
    private var photoJob: Job? = null
    private var photoRemainingMs: Long? = null
    private var viewJob: Job? = null
    /**
     * Photos start ready unless photoReadyInitially is false. A video becomes ready only through
     * onVideoReady.
     */
    var ready = isPhoto && photoReadyInitially
        private set
    var pausedByUser = false
        private set
    var held = false
        private set

    val canPlay: Boolean get() = active && allowed

    fun update(active: Boolean, allowed: Boolean) {
        if (disposed) return
        // A page change clears the per-activation flags. Clearing advanced lets the page finish
        // again after a return.
        if (active != this.active) {
            // Fixed photo timing does not survive page changes:
            // each return to a slide gets a full interval.
            photoRemainingMs = null
            this.active = active
            pausedByUser = false
            held = false
            advanced = false
            pendingCompletion = false
            if (!active) {
                cancelTimers()
                video?.pause()
                // Leaving the page rewinds the video, so a return starts it from the beginning.
                video?.seekToStart()
            }
        }
        if (allowed != this.allowed) {
            this.allowed = allowed
            if (!allowed) {
                cancelTimers()
            }
        }
        sync()
    }

    fun onVideoReady(sink: StatusVideoSink) {
        video = sink
        ready = true
        sync()
    }

    fun onVideoEnded() {
        if (isPhoto || disposed || advanced || !active || !ready) return
        pendingCompletion = true
        sync()
    }

    fun onPhotoReady() {
        if (!isPhoto) return
        ready = true
        sync()
    }

    /** Media is loading again: marks it not ready, stops the timers and pauses the video. */
    fun onMediaLoading114() {
        ready = false
        cancelTimers()
        video?.pause()
    }

    fun onVideoDetached114(sink: StatusVideoSink) {
        // A detach for an older sink is ignored, so a newer sink stays attached.
        if (video !== sink) return
        video = null
        ready = false
        cancelTimers()
    }

    fun onMediaFailed() {
        photoRemainingMs = null
        ready = false
        cancelTimers()
        video?.pause()
    }

    fun onTap(playingNow: Boolean) {
        val currentVideo = video
        if (disposed || isPhoto || !ready || currentVideo == null || !canPlay) return
        // playingNow is the caller's view of the player, so a tap toggles between pause and
        // resume.
        pausedByUser = playingNow
        if (playingNow) {
            currentVideo.pause()
            viewJob?.cancel()
        } else sync()
    }

    fun onHoldStart() {
        // A hold applies to videos only when holdVideo is set.
        if (disposed || !canPlay || (!isPhoto && !holdVideo)) return
        held = true
        cancelTimers()
        video?.pause()
    }

    fun onHoldEnd(): Unit {
        if (!held) return
        held = false
        sync()
    }

    fun dispose() {
        disposed = true
        pendingCompletion = false
        cancelTimers()
        video = null
    }

    private fun sync() {
        if (disposed) return
        // Completion takes priority. Each later sync, for example after a hold ends, retries the
        // finish that was blocked.
        if (pendingCompletion || advanced) {
            cancelTimers()
            video?.pause()
            finishPending()
            return
        }
        val shouldPlay = canPlay
        if (isPhoto) {
            if (shouldPlay && ready && !held) {
                startPhotoTimer();
                scheduleView()
            }
            else cancelTimers()
            return
        }

        val currentVideo = video ?: return
        if (!ready) return

        if (shouldPlay && !pausedByUser && !held) {
            currentVideo.play();
            scheduleView()
        } else {
            currentVideo.pause()
            viewJob?.cancel()
        }
    }

    private fun startPhotoTimer() {
        if (advanced) return
        // A running job is kept, so repeated sync calls do not restart the timer.
        if (photoJob?.isActive == true) return
        val duration = photoDurationMs()
        photoJob = scope.launch {
            // Without preservePhotoProgress, a hold cancels the delay and the next start waits the
            // full duration. With it, the remaining time counts down in 50 ms steps: 5000 ms held
            // after 1200 ms resumes with 3800 ms.
            if (!preservePhotoProgress) {
                delay(duration)
            } else {
                if (photoRemainingMs == null) photoRemainingMs = duration
                while ((photoRemainingMs ?: 0L) > 0L) {
                    val step = minOf(50L, photoRemainingMs ?: 0L)
                    delay(step)
                    photoRemainingMs = (photoRemainingMs ?: 0L) - step
                }
            }
            // State may have changed during the delay, so it is checked again.
            if (!canPlay || !ready || held || advanced) return@launch
            pendingCompletion = true
            finishPending()
        }
    }

    private fun finishPending() {
        // The finishing flag stops a callback that re-enters sync from finishing twice.
        if (!pendingCompletion || advanced || finishing || disposed || !canPlay || !ready || held || pausedByUser) return
        finishing = true
        try {
            val finished = tryFinish?.invoke() ?: run {
                onFinished()
                true
            }
            // If tryFinish returns false, pendingCompletion stays set and the next sync tries
            // again.
            if (finished) {
                advanced = true
                pendingCompletion = false
                cancelTimers()
            }
        } finally {
            finishing = false
        }
    }

    private fun scheduleView() {
        if (viewCounted || mine) return
        if (viewJob?.isActive == true) return
        viewJob = scope.launch {
            delay(VIEW_AFTER_MS)
            if (viewCounted || !canPlay || !ready) return@launch
            // For a video paused by the user, the view is not counted and the timer is not
            // restarted until sync schedules it again.
            if (!isPhoto && pausedByUser) return@launch
            viewCounted = true
            onViewCounted()
        }
    }

    private fun cancelTimers() {
        photoJob?.cancel()
        viewJob?.cancel()
    }

    companion object {
        const val PHOTO_FALLBACK_SECONDS = 5
        const val VIEW_AFTER_MS = 1_500L

        /**
         * Non-positive settings fall back to 5 s: 0 gives 5000 and 7 gives 7000.
         */
        fun photoDurationMs(settingSeconds: Int): Long = (settingSeconds.takeIf { it > 0 } ?: 5) * 1_000L
    }
}
