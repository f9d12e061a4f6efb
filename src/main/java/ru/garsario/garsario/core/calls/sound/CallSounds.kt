/*
 * Plays call signals: a looping ringback and one-shot connect, busy and hang-up sounds through
 * MediaPlayer with a voice-signalling usage, plus a tone-generator beep while the connection is
 * lost. The ringback player and beep generator are kept in fields, so a second start does nothing
 * until the matching stop releases them.
 */
package ru.garsario.garsario.core.calls.sound

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.ToneGenerator
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import ru.garsario.garsario.R
import ru.garsario.garsario.core.calls.engine.CallSoundControl

/** Сигналы звонка из raw-ресурсов `call_*`; гудок потери связи — системным тоном. */
class CallSounds @Inject constructor(@ApplicationContext private val context: Context) : CallSoundControl {
    private var ringback: MediaPlayer? = null
    private var lostBeep: ToneGenerator? = null

    override fun ringbackStart() {
        if (ringback != null) return
        ringback = player(R.raw.call_ringback)?.apply { isLooping = true; start() }
    }

    override fun ringbackStop() {
        // Stop can throw on a player in a bad state; runCatching keeps that from skipping release.
        ringback?.let { runCatching { it.stop() }; it.release() }
        ringback = null
    }

    override fun connectTone() = once(R.raw.call_connect)

    override fun busyTone() = once(R.raw.call_busy)

    override fun hangupTone() = once(R.raw.call_end)

    override fun lostBeepStart() {
        if (lostBeep != null) return
        // The 60 is the volume on ToneGenerator's 0–100 scale. If construction fails, lostBeep
        // stays null, so a later start tries again.
        lostBeep = runCatching { ToneGenerator(AudioManager.STREAM_VOICE_CALL, 60) }.getOrNull()
            ?.apply { startTone(ToneGenerator.TONE_SUP_CALL_WAITING) }
    }

    override fun lostBeepStop() {
        lostBeep?.let { runCatching { it.stopTone() }; it.release() }
        lostBeep = null
    }

    private fun once(res: Int) {
        // No reference to a one-shot player is kept, so it can't be stopped early and frees itself
        // only when playback completes.
        player(res)?.apply { setOnCompletionListener { it.release() }; start() }
    }

    private fun player(res: Int): MediaPlayer? = runCatching {
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        // Failures from create become null through runCatching, and every caller then skips
        // playback without an error.
        MediaPlayer.create(context, res, attrs, 0)
    }.getOrNull()
}
