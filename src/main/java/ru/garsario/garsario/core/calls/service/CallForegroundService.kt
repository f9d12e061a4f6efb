/*
 * Runs the ongoing call as a foreground service. Each start command either hangs up the call, if
 * it carries the hang-up action, or builds the call notification from the name, video and
 * start-time extras and puts the service in the foreground with it. The notification's tap opens
 * CallReturnActivity. Its "Завершить" action sends the hang-up action back to this same service,
 * so one onStartCommand serves both paths. If entering the foreground throws, the failure is
 * logged and the service stops itself.
 */
package ru.garsario.garsario.core.calls.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import ru.garsario.garsario.R
import ru.garsario.garsario.core.calls.CallApi
import ru.garsario.garsario.core.calls.log.CallLog

/** Foreground-сервис идущего звонка: держит микрофон (и камеру) и показывает звонок в шторке. */
@AndroidEntryPoint
class CallForegroundService : Hilt_CallForegroundService() {
    @Inject lateinit var calls: CallApi
    @Inject lateinit var log: CallLog

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Returns before any notification is built, so a hang-up never posts the notification
        // again.
        if (intent?.action == HANG_UP) {
            log.add("сброс из уведомления")
            calls.hangUp()
            return START_NOT_STICKY
        }
        val name = intent?.getStringExtra(EXTRA_NAME) ?: "Звонок"
        val video = intent?.getBooleanExtra(EXTRA_VIDEO, false) == true
        // A missing start time comes out as 0, which the notification treats as unknown and so
        // shows no chronometer.
        val startedAt = intent?.getLongExtra(EXTRA_STARTED_AT, 0L) ?: 0L
        try {
            val notification = notification(name, video, startedAt)
            // From API 30 the foreground types are passed explicitly: phone call and microphone
            // every time, with camera OR-ed in only for video.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                var types = ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                if (video) types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
                startForeground(ID, notification, types)
            } else {
                startForeground(ID, notification)
            }
        } catch (e: Exception) {
            // Any exception while building the notification or entering the foreground lands here,
            // and the service stops instead of crashing.
            log.add("сервис звонка не запущен: $e")
            stopSelf()
        }
        // Not sticky, so the system does not restart the service with a null intent after killing
        // it.
        return START_NOT_STICKY
    }

    private fun notification(name: String, video: Boolean, startedAt: Long): Notification {
        val manager = getSystemService(NotificationManager::class.java)!!
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists is allowed, so this can run on every build.
            manager.createNotificationChannel(NotificationChannel(CHANNEL, "Текущий звонок", NotificationManager.IMPORTANCE_LOW))
        }
        val open = PendingIntent.getActivity(
            this, ID, Intent(this, CallReturnActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Request code ID + 1 keeps this hang-up intent apart from the content intent.
        val hangUp = PendingIntent.getService(
            this, ID + 1, Intent(this, CallForegroundService::class.java).setAction(HANG_UP),
            PendingIntent.FLAG_IMMUTABLE,
        )
        @Suppress("DEPRECATION")
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, CHANNEL) else Notification.Builder(this)
        builder.setSmallIcon(R.drawable.call_ic_ongoing)
            .setContentTitle(name)
            .setContentText(if (video) "Видеозвонок" else "Звонок")
            .setOngoing(true)
            .setContentIntent(open)
            .addAction(Notification.Action.Builder(null, "Завершить", hangUp).build())
        // startedAt is in epoch milliseconds, and the chronometer counts up from it.
        if (startedAt > 0L) builder.setWhen(startedAt).setUsesChronometer(true).setShowWhen(true)
        return builder.build()
    }

    override fun onDestroy() {
        // Removes the notification together with the foreground state when the service is
        // destroyed.
        @Suppress("DEPRECATION")
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    /**
     * Binding is not supported, so the service is driven only through start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL = "call_ongoing"
        private const val ID = 4206
        private const val HANG_UP = "ru.garsario.garsario.CALL_HANG_UP"
        /**
         * These extra keys are public so that code starting the service can fill them.
         */
        const val EXTRA_NAME = "name"
        const val EXTRA_VIDEO = "video"
        const val EXTRA_STARTED_AT = "startedAt"
    }
}
