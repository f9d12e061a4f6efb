package ru.garsario.garsario.feature.calls.incoming

import android.app.Activity
import android.app.Application
import android.app.KeyguardManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import dagger.Lazy
import dagger.hilt.android.qualifiers.ApplicationContext
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.garsario.garsario.MainActivity
import ru.garsario.garsario.core.calls.CallApi

/**
 * Показ MainActivity поверх экрана блокировки на время принятого звонка.
 *
 * Включается, если в момент принятия звонка экран заблокирован; снимается после
 * окончания звонка (с короткой паузой на переключение звонков) или по таймауту,
 * если звонок так и не стал активным.
 */
@Singleton
class CallOverLockScreen @Inject constructor(
    @ApplicationContext private val context: Context,
    private val callApi: Lazy<CallApi>,
    private val scope: CoroutineScope,
) : Application.ActivityLifecycleCallbacks {

    companion object {
        // Переключение звонков иногда выглядит как окончание старого и начало нового:
        // не снимаем показ сразу, даём окно на появление нового звонка.
        const val CALL_SWITCH_GRACE_MS = 2_000L

        // Если после принятия звонок так и не стал активным — снимаем показ сами.
        const val NO_CALL_TIMEOUT_MS = 60_000L
    }

    private val main = Handler(Looper.getMainLooper())
    private val started = AtomicBoolean(false)
    /**
     * This is checked when it fires, so a call that became active during the grace window keeps
     * the screen shown.
     */
    private val disarmIfNoCall = Runnable {
        if (!callApi.get().isActive) disarm()
    }
    private var mainActivity: WeakReference<Activity>? = null
    private var armed = false

    internal val isArmed: Boolean
        get() = armed

    /** Повторные вызовы игнорируются. */
    fun start() {
        // getAndSet makes the callback registration and the collector one-shot, even with
        // concurrent callers.
        if (started.getAndSet(true)) return
        (context.applicationContext as? Application)?.registerActivityLifecycleCallbacks(this)
        val summary = callApi.get().summary
        scope.launch {
            // Only an active-to-inactive change schedules the grace check. An inactive first
            // summary does nothing.
            var wasActive = false
            summary.collect { s ->
                if (s.active) {
                    wasActive = true
                } else if (wasActive) {
                    // Звонок закончился: снимаем показ после паузы, если новый не начнётся.
                    wasActive = false
                    // Posted to main so handler work and armed stay on one thread. Removing first
                    // leaves a single pending check, which replaces the 60 s timeout.
                    main.post {
                        main.removeCallbacks(disarmIfNoCall)
                        main.postDelayed(disarmIfNoCall, CALL_SWITCH_GRACE_MS)
                    }
                }
            }
        }
    }

    /** Звонок принят явным действием пользователя. Вне блокировки — no-op. */
    fun onAccepted() {
        main.post {
            val km = context.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
            // The lock is checked only at accept time. If the device is unlocked, nothing is armed
            // and no timeout is posted.
            if (km?.isKeyguardLocked == true) {
                armed = true
                // If MainActivity does not exist yet, onActivityCreated or onActivityStarted
                // applies the flag later.
                mainActivity?.get()?.let { apply(it, true) }
                // Страховка на случай, если звонок так и не станет активным.
                main.removeCallbacks(disarmIfNoCall)
                main.postDelayed(disarmIfNoCall, NO_CALL_TIMEOUT_MS)
            }
        }
    }

    private fun disarm() {
        // Cancels the pending check even when not armed.
        main.removeCallbacks(disarmIfNoCall)
        if (!armed) return
        armed = false
        mainActivity?.get()?.let { apply(it, false) }
    }

    private fun apply(activity: Activity, on: Boolean) {
        try {
            // setShowWhenLocked exists from API 27. Older versions use the window flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                activity.setShowWhenLocked(on)
            } else {
                @Suppress("DEPRECATION")
                if (on) activity.window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
                else activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
            }
        } catch (_: Exception) {
            // Activity в плохом состоянии — best-effort, звонковый путь не роняем.
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        if (activity is MainActivity) {
            mainActivity = WeakReference(activity)
            if (armed) apply(activity, true)
        }
    }

    override fun onActivityStarted(activity: Activity) {
        if (activity is MainActivity) {
            // Picks up a new MainActivity instance, for example after recreation.
            if (mainActivity?.get() !== activity) mainActivity = WeakReference(activity)
            if (armed) apply(activity, true)
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        // Cleared only for the tracked instance, so destroying an old one keeps the newer
        // reference.
        if (mainActivity?.get() === activity) mainActivity = null
    }

    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
