/*
 * Turns the call engine's service commands into Android service calls. Start and update send the
 * same intent carrying name, video flag and start time to CallForegroundService, while stop and
 * cancelStale both stop it. Screen sharing goes to ScreenShareService's start and stop.
 */
package ru.garsario.garsario.core.calls.service

import android.content.Context
import android.content.Intent
import android.os.Build
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import ru.garsario.garsario.core.calls.engine.CallServiceControl

/** Запускает и обновляет [CallForegroundService]; демонстрацию экрана ведёт [ScreenShareService]. */
class CallServiceController @Inject constructor(@ApplicationContext private val context: Context) : CallServiceControl {
    override fun start(name: String?, video: Boolean, startedAt: Long) = send(name, video, startedAt)

    override fun update(name: String?, video: Boolean, startedAt: Long) = send(name, video, startedAt)

    override fun stop() {
        context.stopService(Intent(context, CallForegroundService::class.java))
    }

    /**
     * There is no separate cleanup for a stale service; it is stopped the same way as in stop.
     */
    override fun cancelStale() = stop()

    override suspend fun startScreenSharing(): Boolean = ScreenShareService.start(context)

    override fun stopScreenSharing() = ScreenShareService.stop(context)

    private fun send(name: String?, video: Boolean, startedAt: Long) {
        val intent = Intent(context, CallForegroundService::class.java)
            .putExtra(CallForegroundService.EXTRA_NAME, name)
            .putExtra(CallForegroundService.EXTRA_VIDEO, video)
            .putExtra(CallForegroundService.EXTRA_STARTED_AT, startedAt)
        // Any exception from starting the service is swallowed, so the caller gets no error when
        // the system refuses the start.
        runCatching {
            // From API 26 a service started this way must call startForeground soon after it
            // starts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent)
            else context.startService(intent)
        }
    }
}
