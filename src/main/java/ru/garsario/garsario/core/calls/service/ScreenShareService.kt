/*
 * Runs a foreground service that keeps a MediaProjection screen share visibly alive, and lets a
 * caller start it and wait until it is really in the foreground. start() stores a deferred in the
 * companion, launches the service and waits up to five seconds. onStartCommand takes that
 * deferred, posts the notification, enters the foreground and completes it with true or false. The
 * companion flags are shared by the caller and the service, so a stop requested before the service
 * is up still shuts it down. onDestroy ends sharing in the engine when the system destroys the
 * service without a stop from this code.
 */
package ru.garsario.garsario.core.calls.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import ru.garsario.garsario.R
import ru.garsario.garsario.core.calls.engine.CallEngine

/** Android needs an explicit, user-visible lifetime boundary for MediaProjection capture. */
@AndroidEntryPoint
class ScreenShareService : Hilt_ScreenShareService() {
    @Inject lateinit var engine: CallEngine

    /**
     * Set before every stop this code starts, so onDestroy can tell its own shutdown from one
     * forced by the system.
     */
    private var expectedStop = false
    /**
     * Kept so onDestroy can complete the start() waiter with false; completing a deferred that is
     * already completed has no effect.
     */
    private var readiness: CompletableDeferred<Boolean>? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or the STOP action falls through to the stop path below; any other intent
        // is treated as a start.
        if (intent != null && intent.action != STOP) {
            val pending = ScreenShareService.pending
            readiness = pending
            launching = false
            try {
                val manager = getSystemService(NotificationManager::class.java)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    manager!!.createNotificationChannel(
                        NotificationChannel(CHANNEL, "Демонстрация экрана", NotificationManager.IMPORTANCE_LOW),
                    )
                }
                // ID serves both as this PendingIntent's request code and as the notification id
                // passed to startForeground.
                val stop = PendingIntent.getService(
                    this,
                    ID,
                    Intent(this, ScreenShareService::class.java).setAction(STOP),
                    PendingIntent.FLAG_IMMUTABLE,
                )
                val notification = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Notification.Builder(this, CHANNEL)
                } else {
                    Notification.Builder(this)
                })
                    .setSmallIcon(R.drawable.call_ic_ongoing)
                    .setContentTitle("Вы показываете экран")
                    .setContentText("Участники звонка видят выбранный экран")
                    .setOngoing(true)
                    .addAction(Notification.Action.Builder(null, "Остановить", stop).build())
                    .build()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(
                        ID,
                        notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION,
                    )
                } else {
                    startForeground(ID, notification)
                }
                instance = this
                pending?.complete(true)
                // A null pending means no start() is waiting, for example because it already timed
                // out and cleared it. Together with a requested stop, this makes the service stop
                // right after entering the foreground.
                if (pending == null || stopRequested) {
                    expectedStop = true
                    stopSelf()
                }
            } catch (_: Exception) {
                pending?.complete(false)
                expectedStop = true
                stopSelf()
            }
            return START_NOT_STICKY
        }
        // The service stops itself only when the engine reports neither active nor busy sharing;
        // otherwise it stays in the foreground.
        expectedStop = true
        engine.stopScreenSharing()
        // Stay in the foreground while screen sharing is still active or being torn down.
        if (!engine.state.value.screenSharing && !engine.state.value.screenShareBusy) stopSelf()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Only the instance that is still current clears the shared reference and stops sharing,
        // so an older instance being destroyed cannot end a newer share.
        val stoppedInstance = instance === this
        if (stoppedInstance) instance = null
        readiness?.complete(false)
        // Android can stop the service without going through stop().
        // Stop sharing here too so capture can never outlive the service.
        if (stoppedInstance && !expectedStop) engine.stopScreenSharing()
        @Suppress("DEPRECATION")
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL = "screen_share"
        private const val ID = 4207
        private const val STOP = "ru.garsario.garsario.STOP_SCREEN_SHARE"
        private var pending: CompletableDeferred<Boolean>? = null
        private var instance: ScreenShareService? = null
        private var launching = false
        private var stopRequested = false

        suspend fun start(context: Context): Boolean {
            // A second start is refused with false while one is waiting, launching or already
            // running.
            if (pending != null || instance != null || launching) return false
            val readiness = CompletableDeferred<Boolean>()
            pending = readiness
            stopRequested = false
            launching = true
            // Returns true only if the service completes the deferred with true within 5,000 ms. A
            // timeout yields null, which counts as not ready and triggers stop().
            return try {
                val intent = Intent(context, ScreenShareService::class.java)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent) else context.startService(intent)
                (withTimeoutOrNull(5_000) { readiness.await() } == true).also { ready ->
                    if (!ready) {
                        launching = false
                        stop(context)
                    }
                }
            } catch (_: Exception) {
                // The service may still start later; clear the launch flag and request a stop
                // so it shuts itself down as soon as it comes up.
                launching = false
                stop(context)
                false
            } finally {
                // Cleared on every outcome, so a service that comes up late finds no waiter and
                // stops itself.
                pending = null
            }
        }

        fun stop(context: Context) {
            // Set even when no instance exists yet, so the next onStartCommand stops the service
            // as soon as it reaches the foreground.
            stopRequested = true
            instance?.also {
                it.expectedStop = true
                it.stopSelf()
            }
        }
    }
}
