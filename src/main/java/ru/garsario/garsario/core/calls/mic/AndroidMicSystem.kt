/*
 * Tracks whether any app is recording from the microphone and whether the OS silences it, using
 * AudioManager's recording callback and its active configurations. watch registers a callback that
 * updates two volatile flags and calls onChange only when either flag changes. snapshot reads the
 * configurations directly, writes the flags back and adds the audio mode. unwatch clears the
 * callback under the lock before unregistering it.
 */
package ru.garsario.garsario.core.calls.mic

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.AudioRecordingConfiguration
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper

/**
 * The Android OS backend, built on [AudioManager]'s recording callback and its active
 * recording configurations.
 */
class AndroidMicSystem(private val context: Context) : MicSystem {

    @Volatile private var micRecording: Boolean = false

    @Volatile private var micSilenced: Boolean = false

    private var micCallback: AudioManager.AudioRecordingCallback? = null

    /** Guards [micCallback] — registrations can come from arbitrary threads. */
    private val lock = Any()

    private val audio: AudioManager?
        get() = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager

    override fun watch(onChange: () -> Unit): Boolean = synchronized(lock) {
        // Already registered: report success without registering a second callback, so the new
        // onChange is not used.
        if (micCallback != null) return@synchronized true
        val am = audio ?: return@synchronized false
        val cb = object : AudioManager.AudioRecordingCallback() {
            override fun onRecordingConfigChanged(configs: List<AudioRecordingConfiguration>?) {
                val now = !configs.isNullOrEmpty()
                // isClientSilenced exists only from API 29, so below that silenced is always
                // false.
                val silenced = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                    configs?.any { it.isClientSilenced } == true
                // Only a change fires onChange; going from one recording to two keeps now true and
                // stays quiet.
                if (now != micRecording || silenced != micSilenced) {
                    micRecording = now
                    micSilenced = silenced
                    runCatching { onChange() }
                }
            }
        }
        micCallback = cb
        return@synchronized runCatching {
            am.registerAudioRecordingCallback(cb, mainHandler)
        }.fold(onSuccess = { true }, onFailure = {
            micCallback = null
            false
        })
    }

    override fun unwatch() {
        val cb = synchronized(lock) {
            // Returns from unwatch itself when nothing is registered.
            val current = micCallback ?: return
            micCallback = null
            current
        }
        // Unregisters outside the lock.
        runCatching { audio?.unregisterAudioRecordingCallback(cb) }
    }

    override fun snapshot(): MicSnapshot {
        // Falls back to the last values seen when the configurations can't be read.
        var rec = micRecording
        var sil = micSilenced
        runCatching {
            audio?.activeRecordingConfigurations?.let { configs ->
                rec = configs.isNotEmpty()
                sil = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                    configs.any { it.isClientSilenced }
            }
        }
        micRecording = rec
        micSilenced = sil
        // A null AudioManager or a failed read falls back to MODE_NORMAL.
        val mode = runCatching { audio?.mode ?: AudioManager.MODE_NORMAL }
            .getOrDefault(AudioManager.MODE_NORMAL)
        return MicSnapshot(rec, sil, mode)
    }

    override fun openPrivacySettings() {
        // Tried in order; the first screen that opens wins.
        val candidates = listOf(
            Intent("android.settings.PRIVACY_SETTINGS"),
            Intent("android.intent.action.MANAGE_PERMISSION_APPS")
                .putExtra("android.intent.extra.PERMISSION_NAME", "android.permission.RECORD_AUDIO"),
            Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
                .setData(Uri.parse("package:${context.packageName}")),
        )
        for (i in candidates) {
            val ok = runCatching {
                // NEW_TASK is needed when the context is not an Activity; a screen that fails to
                // start throws, which moves on to the next candidate.
                context.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                true
            }.getOrDefault(false)
            if (ok) return
        }
    }

    /**
     * Callbacks registered in watch are delivered on the main thread through this handler.
     */
    private val mainHandler: Handler = Handler(Looper.getMainLooper())
}
