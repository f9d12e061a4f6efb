package ru.garsario.garsario.core.calls.service

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import ru.garsario.garsario.core.calls.engine.ProximityControl

/**
 * Single adapter for the Android proximity WakeLock.
 *
 * The lock is created lazily only when this adapter is enabled and released immediately when it is
 * disabled. It is skipped while a wired headset is connected. Unsupported platforms and failures
 * are caught and skipped so proximity dimming never breaks the call.
 */
@Singleton
class ProximityScreenLock @Inject constructor(
    @ApplicationContext private val context: Context,
) : ProximityControl {

    private var lock: PowerManager.WakeLock? = null
    private val main = Handler(Looper.getMainLooper())

    /** Runs the lock mutation on the main thread (safe to call from any thread, idempotent). */
    override fun set(on: Boolean) {
        // On the main thread the change is applied at once. Other threads post it, so every read
        // and write of lock happens on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            apply(on)
        } else {
            main.post { apply(on) }
        }
    }

    /** Main-thread state mutation. Must only be called on the main thread. */
    private fun apply(on: Boolean) {
        if (!on) {
            release()
            return
        }
        // A repeated set(true) keeps the existing lock instead of creating a second one.
        if (lock?.isHeld == true) return
        try {
            val power = context.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return
            val supported =
                power.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)
            if (!supported || isWiredHeadsetOn()) return
            val created = power.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "ru.garsario.garsario:call_proximity")
            // With reference counting off, one release() frees the lock no matter how many
            // acquires came before.
            created.setReferenceCounted(false)
            created.acquire(PROXIMITY_MAX_MS)
            lock = created
        } catch (t: Throwable) {
            // Leaving lock null lets the next set(true) try again.
            lock = null
        }
    }

    private fun release() {
        // The field is cleared before releasing, so a throwing release() still leaves no stale
        // lock behind.
        val held = lock
        lock = null
        runCatching {
            if (held?.isHeld == true) held.release()
        }
    }

    private fun isWiredHeadsetOn(): Boolean {
        return try {
            val audio = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return false
            audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any { device ->
                device.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                    device.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                    device.type == AudioDeviceInfo.TYPE_USB_HEADSET
            }
        } catch (_: Throwable) {
            // If the audio query fails, no headset is assumed and the proximity lock is still
            // taken.
            false
        }
    }

    /**
     * 4 * 60 * 60 * 1000 = 14,400,000 ms, which is four hours.
     */
    private companion object {
        /** Upper bound so a missed release can't hold the lock forever. */
        const val PROXIMITY_MAX_MS = 4L * 60 * 60 * 1000
    }
}
