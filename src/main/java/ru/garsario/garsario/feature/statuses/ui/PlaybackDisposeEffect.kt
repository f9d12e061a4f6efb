/*
 * Wraps a StatusPlayback as a Compose dispose result, so leaving the effect disposes the playback.
 */
package ru.garsario.garsario.feature.statuses.ui

import androidx.compose.runtime.DisposableEffectResult

@Suppress("ktlint:standard:function-naming")
internal fun PlaybackDisposeEffect(playback: StatusPlayback): DisposableEffectResult =
    object : DisposableEffectResult {
        override fun dispose() = playback.dispose()
    }
