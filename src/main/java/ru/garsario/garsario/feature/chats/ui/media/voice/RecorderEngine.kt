/*
 * Contract for a voice recorder that writes to a file, reports a duration limit through onLimit,
 * exposes amplitude, and supports pause, resume, stop and release.
 */
package ru.garsario.garsario.feature.chats.ui.media.voice

import java.io.File
import java.io.IOException

internal interface RecorderEngine {
    @Throws(IOException::class)
    fun start(file: File, maxDurationMs: Long, onLimit: () -> Unit)
    fun maxAmplitude(): Int
    fun pause()
    fun resume()
    fun stop()
    fun release()
}
