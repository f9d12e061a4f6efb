/*
 * Keeps one incoming-call notification posted under id 424242 and can later add the caller's
 * avatar to it. show builds and posts the notification, cancelling first if a different call is
 * shown, then starts a coroutine that loads the avatar. The coroutine reposts the currently shown
 * notification with the photo only if three things still hold: no later show or cancel has bumped
 * revision, the same call key is still shown, and the 45 second window has not passed. The call
 * key travels in the notification extras and is read back from the active notifications.
 */
package ru.garsario.garsario.feature.calls.incoming

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import dagger.hilt.android.qualifiers.ApplicationContext

import java.util.concurrent.atomic.AtomicLong

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import ru.garsario.garsario.core.push.NotificationAvatars
import ru.garsario.garsario.core.push.boundedNotificationAvatar
import ru.garsario.garsario.core.push.NotificationChannels

/**
 * The avatar step runs only when both loadAvatar and scope are given; clock is used only inside
 * the avatar coroutine.
 */
@Singleton
class IncomingCallNotifier(
    private val context: Context,
    private val channels: NotificationChannels,
    private val loadAvatar: (suspend (String) -> Bitmap?)? = null,
    private val scope: CoroutineScope? = null,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /**
     * Hilt constructor: avatars::load becomes loadAvatar, and clock keeps the wall-clock default.
     */
    @Inject
    internal constructor(
        @ApplicationContext context: Context,
        channels: NotificationChannels,
        avatars: NotificationAvatars,
        scope: CoroutineScope,
    ) : this(context, channels, avatars::load, scope = scope)

    private val nm = NotificationManagerCompat.from(context)
    /**
     * Each show and cancel increments this; a coroutine compares it with the value it captured to
     * learn it was superseded.
     */
    private val revision = AtomicLong()
    /**
     * Holds the latest avatar coroutine so the next show or cancel can stop it.
     */
    private var avatarJob: Job? = null

    /**
     * now only sets the timeout of this first post; the avatar repost uses clock instead.
     */
    fun show(call: IncomingCall, now: Long = System.currentTimeMillis()) {
        channels.ensure()
        try {
            if (!nm.areNotificationsEnabled()) return
            // Cancelling makes the next notify a fresh posting for the new call, instead of an
            // in-place update that setOnlyAlertOnce would keep quiet.
            if (mustRepost(shownCallKey(), call)) nm.cancel(424242)
            nm.notify(424242, build(context, call, now))
            avatarJob?.cancel()
            val revisionAtSchedule = revision.incrementAndGet()
            val avatarUrl = call.callerAvatarUrl
            if (!avatarUrl.isNullOrBlank() && loadAvatar != null) {
                if (scope != null) {
                    avatarJob = scope.launch {
                        // A null avatar ends the job, and the plain notification stays.
                        val avatar = boundedNotificationAvatar(loadAvatar, call.callerAvatarUrl) ?: return@launch
                        // Job cancellation alone can miss a result that is already loaded; this
                        // check drops it if show or cancel ran meanwhile.
                        if (revision.get() != revisionAtSchedule || shownCallKey() != call.key) return@launch
                        // Same 45 s limit as remainingMs, since by then the notification has timed
                        // out.
                        if (clock() - call.receivedAt >= 45_000L) return@launch
                        // The shown Notification is rebuilt, so its actions, intents and extras
                        // carry over; the tag == null check matches the untagged notify calls.
                        val shown = context.getSystemService(NotificationManager::class.java)
                            ?.activeNotifications
                            ?.firstOrNull { it.id == 424242 && it.tag == null }
                            ?.notification ?: return@launch
                        try {
                            val photo = NotificationCompat.Builder(context, shown)
                                .setLargeIcon(avatar)
                                .setOnlyAlertOnce(true)
                                .setTimeoutAfter(remainingMs(call, clock()))
                                .build()
                            nm.notify(424242, photo)
                        } catch (_: Exception) {}
                    }
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "плашка входящего не показана: ${e.javaClass.simpleName}")
        }
    }

    /**
     * Gives null when nothing is shown or the lookup throws, and an empty string when the extra is
     * missing, which mustRepost treats as a different call.
     */
    private fun shownCallKey(): String? = try {
        context.getSystemService(NotificationManager::class.java)
            ?.activeNotifications
            ?.firstOrNull { it.id == 424242 && it.tag == null }
            ?.let { it.notification.extras?.getString(EXTRA_CALL_KEY).orEmpty() }
    } catch (_: Exception) {
        null
    }

    fun cancel() {
        // Bumping revision makes an in-flight avatar coroutine discard its result.
        revision.incrementAndGet()
        avatarJob?.cancel()
        avatarJob = null
        try { nm.cancel(424242) } catch (_: Exception) {}
    }

    companion object {
        const val EXTRA_CALL_KEY = "ru.garsario.garsario.incoming.CALL_KEY"

        private const val REQ_SCREEN = 42421
        private const val REQ_ACCEPT = 42422
        private const val REQ_DECLINE = 42423
        private const val REQ_SILENCE = 42424
        private const val TAG = "XionIncoming"

        /**
         * Плашку сбрасываем, когда на том же id уже висит плашка ДРУГОГО звонка
         * (key другой). Тот же звонок не трогаем, чтобы не мигать при перезаливке
         * активного звонка.
         */
        fun mustRepost(shownKey: String?, call: IncomingCall): Boolean =
            shownKey != null && shownKey != call.key

        /**
         * Clamped to 1–45 s: 44.5 s elapsed gives 500, raised to 1000; a receivedAt 2 s in the
         * future gives 47000, cut to 45000.
         */
        fun remainingMs(call: IncomingCall, now: Long): Long =
            (45_000L - (now - call.receivedAt)).coerceIn(1_000L, 45_000L)

        /**
         * Each PendingIntent gets its own request code, so FLAG_UPDATE_CURRENT refreshes that
         * intent's extras without overwriting the others.
         */
        fun build(context: Context, call: IncomingCall, now: Long): Notification {
            val screen = PendingIntent.getActivity(
                context, REQ_SCREEN, IncomingCallIntents.screen(context, call),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            val accept = PendingIntent.getActivity(
                context, REQ_ACCEPT, IncomingCallIntents.accept(context, call),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            val decline = PendingIntent.getBroadcast(
                context, REQ_DECLINE, IncomingCallIntents.decline(context, call),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            val silence = PendingIntent.getBroadcast(
                context, REQ_SILENCE, IncomingCallIntents.silence(context, call),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            // Sound, vibration and defaults are switched off, and the extras carry call.key for
            // shownCallKey to read.
            return NotificationCompat.Builder(context, "calls_v2")
                .setSmallIcon(android.R.drawable.sym_call_incoming)
                .setContentTitle(call.callerName)
                .setContentText(IncomingCallTexts.subtitle(call.video))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setFullScreenIntent(screen, true)
                .setContentIntent(screen)
                .setDeleteIntent(silence)
                .setOngoing(true)
                .setAutoCancel(false)
                .setTimeoutAfter(remainingMs(call, now))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setDefaults(0)
                .setSound(null)
                .setVibrate(null)
                .setOnlyAlertOnce(true)
                .addExtras(Bundle().apply { putString(EXTRA_CALL_KEY, call.key) })
                .addAction(0, "Отклонить", decline)
                .addAction(0, "Принять", accept)
                .build()
        }
    }
}
