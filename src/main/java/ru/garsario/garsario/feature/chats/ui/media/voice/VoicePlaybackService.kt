/*
 * Runs voice-message playback as a foreground media service. It posts a placeholder notification
 * as soon as it is created and again on each start command. It then wraps the VoicePlayer's
 * current session player in a MediaSession, and the default Media3 provider builds the playback
 * notification from that session. VoicePlayer is told about promotion, delivered start requests,
 * active calls and destruction, and is reset when auth turns Unauthenticated. The session is
 * rebuilt only when the player instance changes and is dropped when there is none; without a
 * session, the service stops once no start requests are pending.
 */
package ru.garsario.garsario.feature.chats.ui.media.voice

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.MediaSession
import dagger.Lazy
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import ru.garsario.garsario.MainActivity
import ru.garsario.garsario.core.calls.CallApi
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.auth.data.AuthStatus

/**
 * Foreground service hosting the media session for voice message playback.
 */
@AndroidEntryPoint
class VoicePlaybackService : Hilt_VoicePlaybackService() {
    /**
     * Each access goes through the Lazy, so VoicePlayer is resolved only when a lifecycle method
     * first needs it.
     */
    private val voice: VoicePlayer
        get() = voiceProvider.get()
    @Inject lateinit var voiceProvider: Lazy<VoicePlayer>
    @Inject lateinit var callsProvider: Lazy<CallApi>
    @Inject lateinit var authProvider: Lazy<AuthRepository>

    /**
     * Collectors run on the main thread, and with a SupervisorJob one failing collector does not
     * cancel the other; onDestroy cancels the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var session: MediaSession? = null
    private var ownedPlayer: androidx.media3.exoplayer.ExoPlayer? = null
    /**
     * Set after the first startForeground, so later promoteImmediately calls do nothing in this
     * instance.
     */
    private var bootstrapPromoted = false

    override fun onCreate() {
        super.onCreate()
        // Promoting before the provider and session are set up means the foreground notification
        // exists from the start of onCreate.
        promoteImmediately()
        voice.onServicePromoted(this)

        setMediaNotificationProvider(
            DefaultMediaNotificationProvider.Builder(this).setNotificationId(NOTIFICATION_ID)
                .setChannelId(CHANNEL_ID)
                .build(),
        )
        attachSession()

        scope.launch {
            // Forwards each call summary's active flag to the player.
            callsProvider.get().summary.collect { call ->
                voice.setCallActive(call.active)
            }
        }
        scope.launch {
            authProvider.get().state.collect { auth ->
                if (auth.status == AuthStatus.Unauthenticated) {
                    // Only the Unauthenticated status resets the player; every other status is
                    // ignored.
                    voice.resetForAccount()
                }
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Promote on every delivered start command as well.
        promoteImmediately()
        voice.onServicePromoted(this)
        voice.onServiceStartDelivered(
            intent?.getLongExtra(EXTRA_START_REQUEST, 0L) ?: 0L,
        )
        attachSession()
        // Without a session, keep running only while start requests are still pending.
        if (session == null) {
            // stopSelfResult stops only if startId is the most recent start, so a newer start
            // keeps the service running.
            if (!voice.hasPendingServiceStarts) stopSelfResult(startId)
            return START_NOT_STICKY
        }
        // With a session present, MediaSessionService handles the intent itself.
        return super.onStartCommand(intent, flags, startId)
    }

    internal fun promoteImmediately() {
        if (bootstrapPromoted) return
        // Notification channels exist only on API 26 and above; IMPORTANCE_LOW together with
        // setSilent keeps the placeholder quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    "Голосовые сообщения",
                    NotificationManager.IMPORTANCE_LOW,
                ),
            )
        }
        val bootstrap = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle("Голосовое сообщение · HEON")
            .setContentText("Подготовка воспроизведения")
            .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
            .setOngoing(true)
            .setSilent(true)
            .build()
        // This uses the same NOTIFICATION_ID given to the media notification provider, so the
        // media notification is posted under the id the placeholder holds.
        ServiceCompat.startForeground(
            this,
            NOTIFICATION_ID,
            bootstrap,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media-playback foreground type is passed only on API 29 and above; older
                // versions get 0.
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
            } else {
                0
            },
        )
        bootstrapPromoted = true
    }

    private fun attachSession() {
        val player = voice.sessionPlayer
        if (player == null) {
            // No player: drop any existing session.
            session?.let {
                removeSession(it)
                it.release()
            }
            session = null
            ownedPlayer = null
            return
        }
        // This is an identity check: the same instance keeps its session, while a new instance
        // releases the old session before a new one is built and added.
        if (ownedPlayer !== player) {
            session?.let {
                removeSession(it)
                it.release()
            }
            ownedPlayer = player
            session = MediaSession.Builder(this, player).build().also(::addSession)
        }
        // The tap intent is rebuilt on every attach so it points at the current chatId;
        // FLAG_UPDATE_CURRENT replaces the extras of the existing PendingIntent with request code
        // REQUEST_OPEN_CHAT.
        session?.setSessionActivity(
            PendingIntent.getActivity(
                this,
                REQUEST_OPEN_CHAT,
                Intent(this, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .apply {
                        // With no chatId, no extras are added, and tapping just opens
                        // MainActivity.
                        voice.state.value.chatId?.let { chatId ->
                            putExtra("type", "message")
                            putExtra("chatId", chatId)
                            putExtra("xion_tap", true)
                        }
                    },
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            ),
        )
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? =
        // Only this app and trusted controllers get the session.
        when {
            controllerInfo.packageName == packageName -> session
            // Any other controller gets null and cannot connect.
            controllerInfo.isTrusted -> session
            else -> null
        }

    override fun onDestroy() {
        // The scope is cancelled first so the collectors stop calling into the player during
        // teardown.
        scope.cancel()
        session?.let {
            removeSession(it)
            it.release()
        }
        session = null
        // Passes VoicePlayer the player the session wrapped, or null if no session was attached.
        voice.onServiceDestroyed(ownedPlayer, this)
        ownedPlayer = null
        // Leave the foreground state and remove the notification.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    companion object {
        const val EXTRA_START_REQUEST = "voice_start_request"
        const val CHANNEL_ID = "voice_playback"
        const val NOTIFICATION_ID = 6902
        private const val REQUEST_OPEN_CHAT = 6901
    }
}
