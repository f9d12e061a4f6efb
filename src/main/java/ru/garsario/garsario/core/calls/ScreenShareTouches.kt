package ru.garsario.garsario.core.calls

import androidx.compose.runtime.staticCompositionLocalOf
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.webrtc.VideoTrack
import ru.garsario.garsario.core.calls.engine.CallEngine
import ru.garsario.garsario.core.calls.engine.CallEngineState

/**
 * Whether finger-touch indicators should be drawn over the current screen share.
 *
 * Off by default and tied to the share's video track: once sharing stops, is busy, is put on
 * hold or switches to another track, it turns off and has to be turned on again.
 */
@Singleton
class ScreenShareTouches @Inject constructor(
    private val calls: CallEngine,
    scope: CoroutineScope,
) {
    private val selectedTrack = MutableStateFlow<VideoTrack?>(null)
    /**
     * Identity comparison: a different track object turns this off, even for a new share.
     */
    val enabled: StateFlow<Boolean> = combine(calls.state, selectedTrack) { state, track ->
        track != null && track === shareTrack(state)
    }.stateIn(scope, SharingStarted.Eagerly, false)

    init {
        // The selection is dropped as soon as it stops matching, so it stays off after hold or
        // busy ends.
        scope.launch {
            calls.state.collect {
                selectedTrack.update { track ->
                    track?.takeIf { it === shareTrack(calls.state.value) }
                }
            }
        }
    }

    /**
     * Reads current values directly instead of waiting for the eager flow to update.
     */
    fun enabledNow(): Boolean {
        val track = selectedTrack.value
        return track != null && track === shareTrack(calls.state.value)
    }

    fun setEnabled(value: Boolean) {
        // Enabling while no share is eligible stores null, leaving it off.
        selectedTrack.value = if (value) shareTrack(calls.state.value) else null
    }

    private fun shareTrack(state: CallEngineState): VideoTrack? =
        state.localVideoTrack.takeIf {
            state.active && state.screenSharing && !state.screenShareBusy && !state.onHold
        }
}

val LocalScreenShareTouches = staticCompositionLocalOf<ScreenShareTouches?> { null }
