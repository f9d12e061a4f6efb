/*
 * Runs one voice recording through a RecorderEngine and mirrors its progress into the shared
 * VoiceRecorderState and into Compose state. start creates the target file and engine, then
 * launches a ticker that samples amplitude every 120 ms while not paused. pause and resume bank
 * and restart the active-time interval, so paused time never counts. stopAndSend or cancel tears
 * everything down. stopAndSend checks the file, stashes it and hands an Attachment to onRecorded,
 * and errors go to onError. Each public action checks state.recording first, so repeated calls do
 * nothing.
 */
package ru.garsario.garsario.feature.chats.ui.media.voice

import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.ui.media.MediaRules
import ru.garsario.garsario.feature.chats.ui.media.MediaTexts
import ru.garsario.garsario.feature.chats.ui.media.VoiceRecorderState

/** Контроллер записи голосового: старт/пауза/возобновление/стоп-и-отправить/отмена/лимит. */
class VoiceRecorderController internal constructor(
    private val state: VoiceRecorderState,
    private val scope: CoroutineScope,
    private val engineFactory: () -> RecorderEngine,
    private val outboxDir: () -> File,
    private val stash: (path: String, name: String) -> String,
    private val clock: () -> Long = SystemClock::elapsedRealtime,
    private val wallClock: () -> Long = System::currentTimeMillis,
) {
    /**
     * engine and file are non-null only between a successful start and the next stop or cancel;
     * the ticker exits once engine becomes null.
     */
    private var engine: RecorderEngine? = null
    private var file: File? = null
    private var tickerJob: Job? = null

    /** Занесённые в список сэмплы амплитуды (по тикам), нормализованные. */
    private val amplitudes = mutableListOf<Double>()

    /** Последние сэмплы амплитуды для отображения во время записи. */
    var liveWaveform by mutableStateOf<List<Double>>(emptyList())
        private set

    /** Пауза: тикер не пишет амплитуду, время не растёт. */
    var paused by mutableStateOf(false)
        private set

    /** Накопленное рабочее время записи в мс (без пауз). */
    private var recordedMs = 0L
    /**
     * Clock reading at which the current unpaused interval began; the default elapsedRealtime is
     * monotonic, so wall-clock changes don't skew durations.
     */
    private var startedAt = 0L

    /** Время записи в мс без учёта пауз: накопленное плюс текущий интервал. */
    private fun activeDurationMs(): Long =
        recordedMs + if (!paused) maxOf(clock() - startedAt, 0L) else 0L

    /**
     * Returns true without side effects if already recording; on any failure the engine is
     * released, the file deleted and onError called, leaving state untouched.
     */
    fun start(): Boolean {
        if (state.recording) return true
        val target = try {
            File(outboxDir().apply { mkdirs() }, "voice_${wallClock()}.m4a")
        } catch (_: Exception) {
            null
        }
        if (target == null) {
            onError(MediaTexts.error("не удалось начать запись — возможно, микрофон занят"))
            return false
        }
        val recorder = engineFactory()
        try {
            // The callback fires when the engine reports the limit; stopAndSend is told the engine
            // may already have stopped itself.
            recorder.start(target, 1_200_000L) {
                // Предел достигнут — авто-стоп и отправка.
                stopAndSend(stoppedBySelf = true)
            }
        } catch (_: Exception) {
            recorder.release()
            target.delete()
            onError(MediaTexts.error("не удалось начать запись — возможно, микрофон занят"))
            return false
        }
        // Fields are set only after the engine started, so a failed start never leaves a
        // half-initialised recording.
        engine = recorder
        file = target
        startedAt = clock()
        recordedMs = 0L
        paused = false
        amplitudes.clear()
        liveWaveform = emptyList()
        state.elapsedMs = 0L
        state.recording = true

        // Ten unpaused seconds give about 83 samples, of which liveWaveform shows the last 80; a
        // failing maxAmplitude is sampled as 0.
        tickerJob = scope.launch {
            while (isActive) {
                delay(120)
                val eng = engine ?: break
                if (!paused) {
                    // Сэмплируем амплитуду только вне паузы — паузу не пишем в неё.
                    amplitudes.add(MediaRules.normalizeAmplitude(runCatching { eng.maxAmplitude() }.getOrDefault(0)))
                    liveWaveform = amplitudes.takeLast(80)
                    state.elapsedMs = activeDurationMs()
                }
            }
        }
        return true
    }

    /** Поставить запись на паузу (накопленное время фиксируется, на паузе не растёт). */
    fun pause(): Boolean {
        if (!state.recording) return false
        if (paused) return true
        val eng = engine ?: return false
        try {
            eng.pause()
        } catch (_: Exception) {
            onError(MediaTexts.error("не удалось приостановить запись"))
            return false
        }
        // Зафиксировать уже идущий интервал и встать на паузу.
        recordedMs = activeDurationMs()
        paused = true
        state.elapsedMs = recordedMs
        return true
    }

    /** Снять запись с паузы — время снова растёт. */
    fun resume(): Boolean {
        if (!state.recording) return false
        if (!paused) return true
        val eng = engine ?: return false
        try {
            eng.resume()
        } catch (_: Exception) {
            onError(MediaTexts.error("не удалось продолжить запись"))
            return false
        }
        // Новый интервал пошёл с сейчас.
        startedAt = clock()
        paused = false
        return true
    }

    fun cancel() {
        if (!state.recording) return
        // Stopping the ticker first keeps it from writing amplitudes or elapsedMs after the reset
        // below.
        tickerJob?.cancel(); tickerJob = null
        amplitudes.clear(); liveWaveform = emptyList()
        engine?.let { runCatching { it.stop() }; runCatching { it.release() } }
        engine = null
        file?.delete(); file = null
        state.recording = false; state.elapsedMs = 0L; paused = false; recordedMs = 0L
    }

    fun stopAndSend(stoppedBySelf: Boolean = false) {
        if (!state.recording) return
        // Clearing state.recording early makes a re-entrant call, such as the limit callback
        // during eng.stop, return immediately.
        tickerJob?.cancel(); tickerJob = null
        val waveform = MediaRules.downsampleWaveform(amplitudes)
        amplitudes.clear(); liveWaveform = emptyList()
        // Must be read before paused is reset below; otherwise a paused recording would also count
        // the time since the pause.
        val duration = activeDurationMs()
        val eng = engine; engine = null
        val f = file; file = null
        state.recording = false; state.elapsedMs = 0L; paused = false; recordedMs = 0L
        var stoppedOk = true
        try {
            eng?.stop()
        } catch (_: Exception) {
            // При авто-стопе по лимиту движок мог уже остановиться сам.
            stoppedOk = stoppedBySelf
        } finally {
            runCatching { eng?.release() }
        }
        if (f == null) return
        // A stop that threw, unless triggered by the limit, or a missing or empty file is treated
        // as a failed recording.
        if (!stoppedOk || !f.exists() || f.length() == 0L) {
            f.delete()
            onError(MediaTexts.error("запись не получилась, попробуйте ещё раз"))
            return
        }
        // Clips of 800 ms or less are dropped silently, with no onError.
        if (duration <= 800L) {
            f.delete()
            return
        }
        val localUri = stash(f.path, "voice.m4a")
        onRecorded(
            Attachment(
                kind = MediaRules.Kind.Audio.key,
                url = "file://$localUri",
                name = "voice.m4a",
                size = File(localUri).length().takeIf { it > 0 },
                mime = "audio/mp4",
                durationMs = duration,
                waveform = waveform,
            ),
        )
    }

    /**
     * Disposal discards any recording in progress rather than sending it.
     */
    fun dispose() = cancel()

    /** Event callbacks, settable after construction. */
    var onRecorded: (Attachment) -> Unit = {}
    /**
     * Both callbacks default to no-ops, so they should be set before start.
     */
    var onError: (String) -> Unit = {}
}
