/*
 * Plays short chat feedback tones. Sent goes through a SoundPool that is built on first use, and
 * Received plays the ringtone that MessageSoundSelection resolves, which is then cut off after 2.5
 * s. Before either plays, play checks the ringer mode, the call state and a 700 ms throttle kept
 * per sound. play, ensure and the delayed stop callback all lock the same instance, so pool, ids,
 * lastPlayed and receivedRingtone are only changed under that lock. Every failure is swallowed by
 * runCatching and just leaves silence.
 */
package ru.garsario.garsario.core.sound

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.media.SoundPool
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings

import dagger.hilt.android.qualifiers.ApplicationContext

import java.util.HashMap

import javax.inject.Inject
import javax.inject.Singleton

import ru.garsario.garsario.R

@Singleton
class ChatSounds @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    private val receivedSelection = MessageSoundSelection(context)
    private var pool: SoundPool? = null
    /**
     * Maps each sound to its SoundPool sample id. Only Sent is ever loaded, so Received never goes
     * through the pool.
     */
    private val ids = HashMap<ChatSound, Int>()
    /**
     * Holds the elapsedRealtime of the last accepted play for each sound. A missing entry counts
     * as 0.
     */
    private val lastPlayed = HashMap<ChatSound, Long>()
    /**
     * Holds the incoming ringtone that is currently playing. Each new Received stops and replaces
     * it, and the delayed stop clears it.
     */
    private var receivedRingtone: Ringtone? = null
    private val handler = Handler(Looper.getMainLooper())

    // Лениво поднимаем SoundPool на первом событии; при любой ошибке инициализации работаем бесшумно.
    @Synchronized private fun ensure(): SoundPool? {
        pool?.let { return it }
        return runCatching {
            val attrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            // At most two streams play at once.
            val sp = SoundPool.Builder().setMaxStreams(2).setAudioAttributes(attrs).build()
            ids[ChatSound.Sent] = sp.load(context, R.raw.msg_sent, 1)
            // pool is assigned only after load returns. If building or loading throws, pool stays
            // null and the next call tries again.
            pool = sp
            sp
        }.getOrNull()
    }

    // Заранее поднимает SoundPool и загружает звук, чтобы первое воспроизведение не ждало загрузки.
    fun warmUp() { ensure() }

    @Synchronized fun play(sound: ChatSound) {
        runCatching {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            val ringer = am?.ringerMode ?: AudioManager.RINGER_MODE_NORMAL
            // runCatching is inline, so these returns leave play itself.
            if (ringer != AudioManager.RINGER_MODE_NORMAL) return
            if (am?.mode == AudioManager.MODE_IN_COMMUNICATION || am?.mode == AudioManager.MODE_IN_CALL) return
            if (sound == ChatSound.Received && !receivedSelection.foregroundAllowed()) return
            val now = SystemClock.elapsedRealtime()
            val last = lastPlayed[sound] ?: 0L
            // Example: with the last play at 10000 and now at 10500, the gap of 500 is under 700,
            // so the sound is skipped; at 10700 it plays. The timestamp is recorded before
            // playback, so a playback that then fails still starts the window.
            if (now - last < MIN_GAP_MS) return // троттлинг пачки
            lastPlayed[sound] = now
            if (sound == ChatSound.Received) {
                val uri = receivedSelection.uri() ?: return
                // The system default is selected but the device has no actual default notification
                // tone, so stay silent.
                if (uri == Settings.System.DEFAULT_NOTIFICATION_URI &&
                    RingtoneManager.getActualDefaultRingtoneUri(
                        context, RingtoneManager.TYPE_NOTIFICATION,
                    ) == null) return
                // Stops the previous incoming tone so that two of them never overlap.
                receivedRingtone?.stop()
                val ringtone = RingtoneManager.getRingtone(context, uri) ?: return
                ringtone.audioAttributes = MessageSoundSelection.attributes
                receivedRingtone = ringtone
                ringtone.play()
                // Обрываем рингтон входящего через 2.5 с, если его ещё не сменил другой.
                handler.postDelayed({
                    synchronized(this) {
                        // The identity check keeps an older callback from stopping a newer
                        // ringtone that started within those 2.5 s.
                        if (receivedRingtone === ringtone) {
                            runCatching { ringtone.stop() }
                            receivedRingtone = null
                        }
                    }
                }, 2500L)
                return
            }
            val sp = ensure() ?: return
            val id = ids[sound] ?: return
            // Plays at full volume on both channels, with priority 1, no loop (0) and normal rate.
            sp.play(id, VOLUME, VOLUME, 1, 0, 1.0f)
        }
        // Никогда не роняем чат из-за аудио: любой сбой (SoundPool/attrs/decode) — просто тишина.
    }

    private companion object {
        const val VOLUME = 1.0f
        // Минимальный интервал между воспроизведениями одного и того же тона (мс).
        const val MIN_GAP_MS = 700L
    }
}
