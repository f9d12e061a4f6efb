package ru.garsario.garsario.feature.calls.incoming

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject
import javax.inject.Singleton

import ru.garsario.garsario.feature.auth.data.SessionCleanupFence

/**
 * Процесс-скоупный мелодический звонок + вибрация. Играет стандартный ringtone
 * ТЕЛЕФОНА (TYPE_RINGTONE, системная громкость) только в обычном режиме звонка;
 * вибрация запускается при любом режиме, если на устройстве есть вибромотор.
 * Без ручных регулировок громкости - только штатные движки проигрывания.
 */
@Singleton
class IncomingCallRinger @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    /**
     * All state below is read and written only on the main looper, through posts, so ringtone and
     * ringing need no locking.
     */
    private val main = Handler(Looper.getMainLooper())
    private var ringtone: Ringtone? = null
    private var ringing = false

    fun start() {
        // The check runs on the main thread. A start while already ringing is ignored, so it does
        // not restart the melody or the guard.
        main.post { if (!ringing) startOnMain() }
    }

    fun stop(fence: SessionCleanupFence? = null) {
        main.post {
            val apply = { stopOnMain() }
            if (fence == null) apply() else fence.run(apply)
        }
    }

    private fun startOnMain() {
        // Повторный старт замещает текущую мелодию, а не копит ringtone/callback:
        // сначала один стоп освобождает прошлые ресурсы.
        stopOnMain()
        ringing = true
        startVibration()
        // Сторож: прозвон ограничен по времени RING_MAX_MS.
        main.postDelayed(guardStop, RING_MAX_MS)
        val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        // A missing AudioManager or a failing query counts as normal mode, so the ringtone still
        // plays.
        val mode = try { am?.ringerMode ?: AudioManager.RINGER_MODE_NORMAL }
        catch (_: Exception) { AudioManager.RINGER_MODE_NORMAL }
        // In silent and vibrate modes only the vibration runs.
        if (mode == AudioManager.RINGER_MODE_NORMAL) {
            try {
                // Стандартный ringtone телефона без ручной регулировки громкости.
                val uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE)
                    ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                val r = RingtoneManager.getRingtone(context, uri)
                if (r != null) {
                    r.audioAttributes = AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) r.isLooping = true
                    r.play()
                    ringtone = r
                    // < API 28 флага looping нет: раз в секунду снова запускаем .play(),
                    // если мелодия доиграла.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                        main.postDelayed(ringLoop, 1000L)
                    }
                }
            } catch (_: Exception) {}
        }
    }

    private fun stopOnMain() {
        // Both callbacks are removed, so a guard left over from an earlier start cannot cut a new
        // ring short, and the loop stops polling.
        main.removeCallbacks(guardStop)
        main.removeCallbacks(ringLoop)
        try { ringtone?.stop() } catch (_: Exception) {}
        ringtone = null
        stopVibration()
        ringing = false
    }

    // Сторож - страховка: мелодия не играет дольше RING_MAX_MS.
    private val guardStop = Runnable { stopOnMain() }

    private companion object {
        // Паттерн вибрации: 800 мс вибрации, пауза 900 мс, ещё 800 мс, пауза 1,6 с;
        // повторяется по кругу.
        private val RING_VIBRATION_PATTERN = longArrayOf(0L, 800L, 900L, 800L, 1600L)

        // Страховочный потолок прозвона: мелодия не играет дольше минуты.
        const val RING_MAX_MS = 60_000L
    }

    private val ringLoop = object : Runnable {
        override fun run() {
            val r = ringtone ?: return
            try { if (!r.isPlaying) r.play() } catch (_: Exception) {}
            // This reschedules itself every second until stopOnMain removes it or ringtone becomes
            // null.
            main.postDelayed(this, 1000L)
        }
    }

    // Сервис вибрации = VIBRATOR_MANAGER_SERVICE (API 31+), до него VIBRATOR_SERVICE.
    // Если getSystemService вернул не ожидаемый тип - возвращаем null.
    private fun getVibrator(): Vibrator? {
        try {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)
                    ?.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            }
        } catch (_: Exception) { return null }
    }

    private fun startVibration() {
        val v = getVibrator()
        if (v == null || !v.hasVibrator()) return  // нет на устройстве — тихо не трогаем
        try {
            val pattern = RING_VIBRATION_PATTERN
            if (Build.VERSION.SDK_INT >= 33) {
                // API 33+: вибрация с VibrationAttributes.USAGE_ALARM;
                // repeat=0 - паттерн повторяется с начала.
                val attrs = VibrationAttributes.Builder()
                    .setUsage(VibrationAttributes.USAGE_ALARM).build()
                v.vibrate(VibrationEffect.createWaveform(pattern, 0), attrs)
            } else {
                // < API 33 VibrationAttributes нет - AudioAttributes.USAGE_ALARM.
                val ringing = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    v.vibrate(VibrationEffect.createWaveform(pattern, 0), ringing)
                } else {
                    @Suppress("DEPRECATION") v.vibrate(pattern, 0, ringing)
                }
            }
        } catch (_: Exception) {}
    }

    private fun stopVibration() {
        // The vibrator is looked up again. Any failure is swallowed, so stopOnMain always goes on
        // to clear ringing.
        try { getVibrator()?.cancel() } catch (_: Exception) {}
    }
}
