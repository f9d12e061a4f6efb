// Stand-in for the microphone behind the voice recorder (MediaRecorderEngine), which has no device to record
// from under Robolectric or a plain JVM: it records silence. On stop it writes a WAV file (16-bit mono PCM,
// 8 kHz) as long as the time spent recording, pauses left out, to the file the recorder was given; the app's
// player reads the format from the file's content.
package ru.garsario.garsario.stubs

import android.os.SystemClock
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import ru.garsario.garsario.feature.chats.ui.media.voice.RecorderEngine

internal class StubRecorderEngine : RecorderEngine {
    private var file: File? = null
    private var maxMs = 0L
    private var recordedMs = 0L
    private var startedAt: Long? = null

    override fun start(file: File, maxDurationMs: Long, onLimit: () -> Unit) {
        this.file = file.apply { createNewFile() }
        maxMs = maxDurationMs
        startedAt = SystemClock.elapsedRealtime()
    }

    override fun maxAmplitude(): Int = 0

    override fun pause() {
        recordedMs += SystemClock.elapsedRealtime() - checkNotNull(startedAt) { "Recorder is not started" }
        startedAt = null
    }

    override fun resume() {
        checkNotNull(file) { "Recorder is not started" }
        startedAt = SystemClock.elapsedRealtime()
    }

    override fun stop() {
        val target = file ?: return
        startedAt?.let { pause() }
        val samples = (minOf(recordedMs, maxMs) * RATE / 1000).toInt()
        val wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        wav.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray())
        wav.putInt(16).putShort(1).putShort(1).putInt(RATE).putInt(RATE * 2).putShort(2).putShort(16)
        wav.put("data".toByteArray()).putInt(samples * 2)
        target.writeBytes(wav.array())
    }

    override fun release() {
        file = null
        startedAt = null
    }

    private companion object { const val RATE = 8_000 }
}
