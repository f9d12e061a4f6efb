/*
 * Records a voice message into a file as mono AAC in MPEG-4 at 32 kbps, trying a 24 kHz sample
 * rate first and 44.1 kHz second. A single MediaRecorder lives in recorder from start until
 * release. pause and resume require a started recorder, while stop, maxAmplitude and release
 * tolerate its absence. release must be called to free the recorder and allow another start.
 */
package ru.garsario.garsario.feature.chats.ui.media.voice

import android.annotation.SuppressLint
import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File
import java.io.IOException

internal class MediaRecorderEngine(
    private val context: Context
) : RecorderEngine {
    private var recorder: MediaRecorder? = null

    @Suppress("DEPRECATION")
    @SuppressLint("MissingPermission")
    @Throws(IOException::class)
    override fun start(file: File, maxDurationMs: Long, onLimit: () -> Unit) {
        // After a first failure, the recorder is released and the partial file deleted before
        // retrying. If the retry also fails, the first error is rethrown, so the caller sees the
        // original cause.
        try {
            start(file, maxDurationMs, onLimit, sampleRate = 24_000)
        } catch (firstError: Exception) {
            release()
            file.delete()
            try {
                start(file, maxDurationMs, onLimit, sampleRate = 44_100)
            } catch (e: Exception) {
                release()
                throw firstError
            }
        }
    }

    @SuppressLint("MissingPermission")
    @Throws(IOException::class)
    private fun start(file: File, maxDurationMs: Long, onLimit: () -> Unit, sampleRate: Int) {
        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(context)
        } else {
            MediaRecorder()
        }).also { recording ->
            recorder = recording
            recording.setAudioSource(MediaRecorder.AudioSource.DEFAULT)
            recording.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            recording.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            recording.setAudioEncodingBitRate(32_000)
            recording.setAudioSamplingRate(sampleRate)
            recording.setAudioChannels(1)
            recording.setMaxDuration(maxDurationMs.toInt())
            // onLimit runs only for the max-duration info event; other info codes are ignored.
            recording.setOnInfoListener { _, what, _ ->
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) onLimit()
            }
            recording.setOutputFile(file.path)
            recording.prepare()
            recording.start()
        }
    }

    /**
     * Returns 0 when no recorder exists.
     */
    override fun maxAmplitude(): Int = recorder?.maxAmplitude ?: 0

    override fun pause() {
        // Throws IllegalStateException when called before start or after release.
        val recording = checkNotNull(recorder) { "Recorder is not started" }
        recording.pause()
    }

    override fun resume() {
        val recording = checkNotNull(recorder) { "Recorder is not started" }
        recording.resume()
    }

    override fun stop() {
        recorder?.stop()
    }

    override fun release() {
        recorder?.let { recording ->
            runCatching { recording.reset() }
            recording.release()
        }
        recorder = null
    }
}
