@file:JvmName("VoicePlayerKt")

package ru.garsario.garsario.feature.chats.ui.media.voice

import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.source.MediaSource
import java.util.concurrent.CancellationException

/**
 * Builds the source with `cached`, falling back to `uncached` on any ordinary
 * failure. Cancellation is not a source failure, so it propagates.
 */
fun voiceSourceWithCacheFallback(
    cached: () -> MediaSource,
    uncached: () -> MediaSource,
): MediaSource =
    try {
        // The uncached source is built only if building the cached one throws.
        cached()
    } catch (cancelled: CancellationException) {
        // This catch sits before the generic one so cancellation is not swallowed as a source
        // failure. On the JVM, kotlinx coroutines' CancellationException is this type.
        throw cancelled
    } catch (e: Exception) {
        uncached()
    }

/**
 * Load control for voice playback: 50 s min/max buffer, 0.5 s to start
 * playback and 2 s after a rebuffer.
 */
@OptIn(UnstableApi::class)
fun voiceLoadControl(): DefaultLoadControl =
    DefaultLoadControl.Builder()
        .setBufferDurationsMs(50_000, 50_000, 500, 2_000)
        .build()
