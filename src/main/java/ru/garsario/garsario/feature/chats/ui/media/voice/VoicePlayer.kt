/*
 * Plays chat voice messages through one lazily built ExoPlayer and publishes progress, speed and
 * sender details as a StateFlow of State. Callers register chains of voice items under identity
 * tokens. Toggling or seeking a key adopts the chain that holds it, so when one message ends the
 * next can start if the chain's predicate allows. Sources are prepared in coroutines, and two
 * counters, playbackGeneration and endGeneration, let late callbacks see that playback was
 * restarted, stopped or touched by the user. Each start requests the playback service, release
 * stops it, and call or proximity state switches audio between media and voice-communication
 * usage.
 */
package ru.garsario.garsario.feature.chats.ui.media.voice

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.IdentityHashMap
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import ru.garsario.garsario.core.calls.CallApi
import ru.garsario.garsario.core.config.AppConfig
import ru.garsario.garsario.core.net.originDataSource133
import ru.garsario.garsario.feature.chats.ui.media.cache.ChatPlayerCache

/**
 * No player exists until the first start; construction only reads the stored speed and builds the
 * proximity helpers.
 */
@Singleton
class VoicePlayer @Inject constructor(
    @ApplicationContext private val context: Context,
    private val cache: ChatPlayerCache,
    private val calls: CallApi? = null,
) {
    /**
     * playing mirrors playWhenReady, the requested state, while actualPlaying mirrors isPlaying,
     * so the UI can show playing during buffering. failedKey survives fail, which clears key.
     */
    data class State(
        val key: String? = null,
        val playing: Boolean = false,
        val actualPlaying: Boolean = false,
        val buffering: Boolean = false,
        val positionMs: Long = 0L,
        val durationMs: Long = 0L,
        val failedKey: String? = null,
        val speed: Float = 1f,
        val chatId: String? = null,
        val senderName: String = "Голосовое сообщение",
        val senderAvatar: String? = null,
        val senderId: String? = null,
    )

    /**
     * One registered chain: an items snapshot, a gate for auto-advance and source handoff, a
     * callback fired once when a key first plays, and an extra call-state probe.
     */
    private data class Source(
        val items: List<VoiceChainItem?>,
        val allowed: () -> Boolean,
        val started: (VoiceChainItem) -> Unit,
        val chatId: String?,
        val callActive: () -> Boolean,
    )

    private val prefs = context.getSharedPreferences("voice_playback", Context.MODE_PRIVATE)
    /**
     * The persisted speed passes through VoiceSpeeds.valid before it reaches the player or the
     * state.
     */
    private var speed = VoiceSpeeds.valid(prefs.getFloat("speed", 1f))
    private val _state = MutableStateFlow(State(speed = speed))
    val state: StateFlow<State> = _state.asStateFlow()

    private var player: ExoPlayer? = null
    private var preparation: Job? = null
    private var ticker: Job? = null
    /**
     * Incremented by start, stop, handoff and re-prepare after an error; coroutines capture it and
     * drop their result if it has changed.
     */
    private var playbackGeneration: Long = 0L
    /**
     * Incremented on every user action and on stop, so a queued end-of-message advance is dropped
     * when the user acted after the end was seen.
     */
    private var endGeneration: Long = 0L
    /**
     * Identity of the adopted chain, compared with === so an end handler can tell that the chain
     * was swapped meanwhile.
     */
    private var chainToken: Any? = null
    private var source: Source? = null
    private var chain: List<VoiceChainItem?> = emptyList()
    private var canAdvance: () -> Boolean = { false }
    private var onStarted: (VoiceChainItem) -> Unit = {}
    /**
     * Tokens are matched by identity, so two equal but distinct tokens stay separate
     * registrations.
     */
    private val sources = IdentityHashMap<Any, Source>()
    /**
     * Main.immediate runs launched work at once when already on the main thread, so preparation
     * starts inside start itself.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Plain Main posts the work, so end and error handling run after the current player callback
     * returns instead of releasing the player inside it.
     */
    private val later = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Replaceable hook; the default runs on IO and hands voiceSourceWithCacheFallback both a
     * cache-backed source and one built directly on the origin data source.
     */
    internal var prepareSource: suspend (MediaItem) -> MediaSource = { item ->
        withContext(Dispatchers.IO) {
            voiceSourceWithCacheFallback(
                { cache.voiceSource(item) },
                {
                    DefaultMediaSourceFactory(originDataSource133(context))
                        .createMediaSource(item)
                },
            )
        }
    }

    private var activeService: Any? = null
    private var ownCallActive = false
    /**
     * Callbacks, in order: report call state, react to a route change, and re-evaluate proximity.
     */
    private val proximityPort = AndroidVoiceProximity(
        context,
        { callActive() },
        { active ->
            proximityRoute = active
            val call = callActive()
            trace { "communicationRoute=$active callActive=$call" }
            // Voice-communication usage is chosen during a call or on the earpiece route, and
            // ExoPlayer's own focus handling is turned off in that case.
            player?.setAudioAttributes(attributes(call || active), !(call || active))
        },
        { updateProximity() },
    )
    private val proximity = VoiceProximity(proximityPort)
    private var proximityRoute = false
    private var proximitySuppressed = false
    private var serviceRequestSequence = 0L
    /**
     * Ids of foreground start requests not yet delivered to the service; release does not stop the
     * service while any remain.
     */
    private val pendingServiceStarts = mutableSetOf<Long>()
    /**
     * Makes onStarted fire once per started key; start resets it.
     */
    private var reportedKey: String? = null

    internal val sessionPlayer: ExoPlayer?
        get() = player

    internal val hasPendingServiceStarts: Boolean
        get() = pendingServiceStarts.isNotEmpty()

    private val listener = object : Player.Listener {
        override fun onPlayWhenReadyChanged(playing: Boolean, reason: Int) {
            trace { "playWhenReady=$playing reason=$reason" }
            _state.update { it.copy(playing = playing) }
        }
        override fun onIsPlayingChanged(playing: Boolean) {
            _state.update { it.copy(actualPlaying = playing) }
            updateProximity()
            val key = _state.value.key
            // Only the first transition to playing for the current key reports, looking the item
            // up in the adopted chain.
            if (key != null && playing && reportedKey != key) {
                reportedKey = key
                chain.firstOrNull { it?.key == key }?.let(onStarted)
            }
        }
        override fun onPlaybackSuppressionReasonChanged(reason: Int) {
            trace { "suppression=$reason" }
        }
        override fun onPlaybackStateChanged(playbackState: Int) {
            val exo = player ?: return
            trace {
                "state=$playbackState positionMs=${exo.currentPosition} " +
                    "bufferedMs=${exo.totalBufferedDuration}"
            }
            when (playbackState) {
                Player.STATE_BUFFERING -> _state.update { it.copy(buffering = true) }
                Player.STATE_READY -> _state.update {
                    // Duration is replaced only when positive; an unknown duration is negative, so
                    // the previous value is kept.
                    it.copy(buffering = false, durationMs = exo.duration.takeIf { v -> v > 0 } ?: it.durationMs)
                }
                // Proximity is released and generations and token are snapshotted before the
                // posted block runs, so it can detect any change in between.
                Player.STATE_ENDED -> {
                    releaseProximity()
                    val generation = playbackGeneration
                    val observedEnd = endGeneration
                    val observedToken = chainToken
                    val next = _state.value.key?.let { nextVoice(chain, it) }
                    later.launch {
                        // Gives up if the player was replaced, playback restarted, or the user
                        // acted after the end was seen.
                        if (player !== exo || playbackGeneration != generation || endGeneration != observedEnd) return@launch
                        // Advances only if play was still requested, a next item exists, the same
                        // chain is bound and its gate allows; otherwise stop releases the player.
                        if (exo.playWhenReady && next != null && chainToken === observedToken && canAdvance()) {
                            start(next.key, next.uri, 0L)
                        } else stop()
                    }
                }
            }
        }
        // State is updated at once; the posted fail releases everything and keeps failedKey,
        // unless a restart or resume happened first.
        override fun onPlayerError(error: PlaybackException) {
            trace { "playerError=${error.errorCodeName}" }
            releaseProximity()
            val exo = player
            val failedKey = _state.value.key
            val generation = playbackGeneration
            _state.update {
                it.copy(playing = false, actualPlaying = false, buffering = false, failedKey = failedKey)
            }
            later.launch {
                if (player !== exo || playbackGeneration != generation) return@launch
                fail(failedKey)
            }
        }
    }

    /** Records the service that currently hosts playback. */
    internal fun onServicePromoted(service: Any) {
        activeService = service
    }

    internal fun onServiceStartDelivered(requestId: Long) {
        pendingServiceStarts.remove(requestId)
    }

    /**
     * Ignored when another service is recorded as active; the recorded service is cleared if it is
     * this one, and playback stops only if the given player is still current.
     */
    internal fun onServiceDestroyed(ownedPlayer: ExoPlayer?, service: Any? = null) {
        val ownerDiffers = service != null && activeService != null && activeService !== service
        if (service != null && activeService === service) activeService = null
        if (ownerDiffers) return
        val current = ownedPlayer ?: return
        if (player === current) stop()
    }

    /** Runs [block] on the player's own scope. */
    fun reportStarted(block: suspend () -> Unit) { scope.launch { block() } }

    /** Stops playback and forgets every registered chain. */
    fun resetForAccount() {
        // Registered sources are cleared after stop, so no chain outlives the account.
        stop()
        sources.clear()
    }

    /** Marks call audio ownership for this process. */
    fun setCallActive(active: Boolean) {
        // Proximity is released on each call with true even when unchanged, but pausing and
        // switching attributes happen only on a change.
        val changed = active != ownCallActive
        ownCallActive = active
        if (active) proximity.release(false)
        if (!changed) return
        if (active) player?.pause()
        player?.setAudioAttributes(attributes(active || proximityRoute), !(active || proximityRoute))
        updateProximity()
    }

    /**
     * A call counts as active if the call API, this process's flag, or the adopted chain's probe
     * reports one.
     */
    private fun callActive(): Boolean =
        calls?.summary?.value?.active == true ||
            ownCallActive ||
            source?.callActive?.invoke() == true

    private fun updateProximity() {
        // Proximity is engaged only while the player is actually playing and not suppressed by a
        // prior end, error or release.
        val playing = !proximitySuppressed && player?.isPlaying == true
        proximity.update(playing, callActive(), proximityPort.handset())
    }

    internal fun releaseProximity() {
        // Suppression lasts until resume, seek or start clears it.
        proximitySuppressed = true
        proximity.release(callActive().not())
    }

    fun toggleCurrent() {
        val exo = player ?: return
        // Pause only while play is requested, no error exists and the item has not ended; every
        // other case resumes.
        if (exo.playWhenReady && exo.playerError == null &&
            exo.playbackState != Player.STATE_ENDED
        ) {
            exo.pause()
        } else {
            resume(exo)
        }
    }

    private fun resume(exo: ExoPlayer) {
        // Bumping endGeneration drops any queued advance; after an error, bumping
        // playbackGeneration also discards the posted fail before re-preparing.
        endGeneration += 1
        proximitySuppressed = false
        try {
            if (exo.playerError != null) {
                playbackGeneration += 1
                _state.update { it.copy(buffering = true, failedKey = null) }
                exo.prepare()
            }
            // An ended item restarts from zero instead of staying at the end.
            if (exo.playbackState == Player.STATE_ENDED) exo.seekTo(0L)
            exo.play()
        } catch (_: RuntimeException) {
            // Player calls that throw turn into a failure for the current key.
            fail(_state.value.key)
        }
    }

    /** Registers a voice chain under [token]. */
    fun bindChain(
        token: Any,
        items: List<VoiceChainItem?>,
        canAdvance: () -> Boolean,
        onStarted: (VoiceChainItem) -> Unit,
        chatId: String? = null,
        callActive: () -> Boolean = { false },
    ) {
        // items is copied, so later changes to the caller's list do not reach the player.
        val next = Source(items.toList(), canAdvance, onStarted, chatId, callActive)
        sources[token] = next
        // Rebinding the adopted token updates the live chain in place; other tokens are only
        // stored.
        if (chainToken === token) {
            val previous = source
            adopt(token, next)
            // Both the old and the new registration must allow playback before the source is swapped.
            if (previous != null && previous.allowed() && next.allowed()) {
                handoffPendingSource(token, next)
            }
        }
    }

    /**
     * Swaps a still-preparing local file item for its server URL, keeping the
     * current playback position.
     */
    private fun handoffPendingSource(token: Any, registered: Source) {
        val exo = player ?: return
        // Applies only while the first preparation is still running and no source has reached the
        // player.
        if (preparation?.isActive != true || exo.playbackState != Player.STATE_IDLE) return
        val current = exo.currentMediaItem ?: return
        // Only a local file item with an http or https server counterpart under the same key is
        // swapped.
        if (current.localConfiguration?.uri?.scheme != "file") return
        val server = registered.items.firstOrNull { it?.key == current.mediaId } ?: return
        val serverUri = Uri.parse(server.uri)
        if (serverUri.scheme != "https" && serverUri.scheme != "http") return

        // New generations make the cancelled preparation's result and error handling stale, and
        // drop any queued advance.
        val generation = ++playbackGeneration
        endGeneration += 1
        preparation?.cancel()
        val replacement = current.buildUpon().setUri(serverUri).build()
        try {
            // Keeps position: a file item paused at 4200 ms becomes the server item at 4200 ms.
            exo.setMediaItem(replacement, _state.value.positionMs)
            preparation = scope.launch {
                try {
                    if (!registered.allowed()) return@launch
                    val source = prepareSource(replacement)
                    if (player !== exo || playbackGeneration != generation ||
                        chainToken !== token || registered.allowed().not()
                    ) return@launch
                    // Checks the chain adopted when preparation finishes, which may differ from
                    // the one registered here.
                    if (this@VoicePlayer.source?.allowed?.invoke() == true) {
                        exo.setMediaSource(source, _state.value.positionMs)
                        exo.prepare()
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    // Failure is reported only while this handoff is still current and its chain
                    // still allows playback.
                    if (player === exo && playbackGeneration == generation && registered.allowed()) fail(current.mediaId)
                }
            }
        } catch (_: RuntimeException) {
            fail(current.mediaId)
        }
    }

    private fun adopt(token: Any, registered: Source) {
        chainToken = token
        source = registered
        chain = registered.items
        canAdvance = registered.allowed
        onStarted = registered.started
    }

    fun unbindChain(token: Any) {
        sources.remove(token)
    }

    /** True while this key belongs to the currently bound chain. */
    fun isChained(key: String): Boolean = chainToken != null && chain.any { it?.key == key }

    private inline fun trace(message: () -> String) {
        // The message lambda is only evaluated when debug logging for the tag is enabled.
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, message())
    }

    /**
     * The same key with a live player toggles in place; any other key adopts the chain containing
     * it and starts from zero.
     */
    fun toggle(key: String, uri: String, lifecycle: Lifecycle) {
        val exo = player
        if (_state.value.key == key && exo != null) {
            endGeneration += 1
            if (exo.playWhenReady && exo.playerError == null &&
                exo.playbackState != Player.STATE_ENDED
            ) {
                exo.pause()
            } else {
                resume(exo)
            }
        } else {
            selectSource(key)
            start(key, uri, 0L)
        }
    }

    fun seek(key: String, uri: String, fraction: Double, knownDurationMs: Long, lifecycle: Lifecycle) {
        // Non-finite fractions become 0 and the rest are clamped; 1.7 seeks to the end.
        val safe = if (fraction.isFinite()) fraction.coerceIn(0.0, 1.0) else 0.0
        val exo = player
        if (_state.value.key == key && exo != null) {
            endGeneration += 1
            proximitySuppressed = false
            // Falls back to the caller's duration while the player has none; 60000 ms at 0.25
            // seeks to 15000 ms.
            val duration = exo.duration.takeIf { it > 0L } ?: knownDurationMs
            if (duration > 0L) {
                val target = (duration * safe).toLong()
                exo.seekTo(target)
                _state.update { it.copy(positionMs = target) }
            }
            // Seeking during requested playback needs nothing more; a paused or failed player is
            // resumed.
            if (exo.playWhenReady && exo.playerError == null) return
            resume(exo)
        } else {
            selectSource(key)
            // A new key starts at the fraction of the known duration, 30000 ms at 0.5 giving 15000
            // ms, or at zero when the duration is unknown.
            start(key, uri, knownDurationMs.takeIf { it > 0 }?.let { (it * safe).toLong() } ?: 0L)
        }
    }

    fun cycleSpeed() {
        speed = VoiceSpeeds.next(speed)
        // apply writes the preference asynchronously; the new speed is also set on the current
        // player and in state.
        prefs.edit().putFloat("speed", speed).apply()
        player?.playbackParameters = PlaybackParameters(speed, 1f)
        _state.update { it.copy(speed = speed) }
    }

    /**
     * Releases the player and unbinds the adopted chain but keeps registered sources; the new
     * state keeps only the speed.
     */
    fun stop() {
        playbackGeneration += 1
        endGeneration += 1
        release()
        chainToken = null
        source = null
        chain = emptyList()
        onStarted = {}
        canAdvance = { false }
        _state.value = State(speed = speed)
    }

    private fun selectSource(key: String) {
        // Takes the first registered chain containing the key; IdentityHashMap order is
        // unspecified, so a key in several chains may match any of them.
        sources.entries.firstOrNull { (_, it) -> it.items.any { item -> item?.key == key } }?.let {
            adopt(it.key, it.value)
        } ?: run {
            chainToken = null
            source = null
            chain = emptyList()
            onStarted = {}
            canAdvance = { false }
        }
    }

    /**
     * Speech content with either voice-communication or media usage, chosen by the caller's call
     * or route flag.
     */
    private fun attributes(inCall: Boolean) = AudioAttributes.Builder()
        .setUsage(if (inCall) C.USAGE_VOICE_COMMUNICATION else C.USAGE_MEDIA)
        .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
        .build()

    private fun start(key: String, uri: String, startAtMs: Long) {
        proximitySuppressed = false
        // Each start gets a new generation and cancels the previous preparation and ticker; an
        // existing player is reused.
        val generation = ++playbackGeneration
        preparation?.cancel()
        ticker?.cancel()
        reportedKey = null
        try {
            val inCall = callActive()
            // The first start builds the player with voice load control, noisy-output handling and
            // a local wake lock, and attaches both listeners.
            val exo = player ?: cache.playerBuilder(null)
                .setLoadControl(voiceLoadControl())
                .setAudioAttributes(attributes(inCall), !inCall)
                .setHandleAudioBecomingNoisy(true)
                .setWakeMode(C.WAKE_MODE_LOCAL)
                .build().also {
                    player = it
                    it.addListener(listener)
                    it.addAnalyticsListener(audioDiagnostics)
                }
            // Attributes are reapplied on each start because call or route state may have changed
            // since the player was built.
            exo.setAudioAttributes(attributes(inCall || proximityRoute), !(inCall || proximityRoute))
            exo.playbackParameters = PlaybackParameters(speed, 1f)
            val item = chain.firstOrNull { it?.key == key }
            // A blank or missing sender name falls back to the default title, the same default as
            // in State.
            val name = item?.senderName?.takeIf { it.isNotBlank() } ?: "Голосовое сообщение"
            val media = MediaItem.Builder()
                .setMediaId(key)
                .setUri(uri)
                .setMediaMetadata(
                    MediaMetadata.Builder()
                        .setTitle(name)
                        .setArtist("Голосовое сообщение · HEON")
                        .apply { AppConfig.mediaUrl(item?.senderAvatar)?.let { setArtworkUri(Uri.parse(it)) } }
                        .build(),
                ).build()
            exo.setMediaItem(media, startAtMs)
            // State is replaced whole, which clears any earlier failedKey.
            _state.value = State(
                key = key, playing = true, buffering = true, positionMs = startAtMs, speed = speed,
                chatId = source?.chatId, senderName = name, senderAvatar = item?.senderAvatar,
                senderId = item?.senderId,
            )
            exo.playWhenReady = true
            // startForegroundService may throw; the outer catch turns that into fail for this key.
            requestService()
            preparation = scope.launch {
                try {
                    val source = prepareSource(media)
                    if (player === exo && playbackGeneration == generation) {
                        // Uses the state position, so a seek made while preparing is kept when the
                        // source arrives.
                        exo.setMediaSource(source, _state.value.positionMs)
                        exo.prepare()
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    if (player === exo && playbackGeneration == generation) fail(key)
                }
            }
            // Every 100 ms: pause during a phone call or ringing, refresh proximity, copy position
            // and duration into state.
            ticker = scope.launch {
                while (isActive) {
                    val current = player ?: break
                    val audio = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                    if (audio?.mode == AudioManager.MODE_IN_CALL ||
                        audio?.mode == AudioManager.MODE_RINGTONE
                    ) {
                        current.pause()
                    }
                    updateProximity()
                    // While no source is prepared the start offset or seek target already in state
                    // is kept.
                    val exactPlaybackPosition = if (current.playbackState == Player.STATE_IDLE) {
                        _state.value.positionMs
                    } else {
                        current.currentPosition.coerceAtLeast(0L)
                    }
                    _state.update {
                        it.copy(
                            positionMs = exactPlaybackPosition,
                            durationMs = current.duration.takeIf { v -> v > 0 } ?: it.durationMs,
                        )
                    }
                    delay(100L)
                }
            }
        } catch (_: RuntimeException) {
            fail(key)
        }
    }

    /**
     * stop resets everything, then the state is set again so failedKey reaches observers.
     */
    private fun fail(key: String?) {
        stop()
        _state.value = State(failedKey = key, speed = speed)
    }

    /**
     * A promoted service only gets a plain start; otherwise a numbered foreground start is tracked
     * until delivered, and its id is removed again if starting throws.
     */
    private fun requestService() {
        val intent = Intent(context, VoicePlaybackService::class.java)
        if (activeService != null) {
            context.startService(intent)
            return
        }
        val requestId = serviceRequestSequence + 1L
        serviceRequestSequence = requestId
        pendingServiceStarts.add(requestId)
        intent.putExtra("voice_start_request", requestId)
        try {
            ContextCompat.startForegroundService(context, intent)
        } catch (error: RuntimeException) {
            pendingServiceStarts.remove(requestId)
            throw error
        }
    }

    /**
     * player is cleared before the old player is released, so its late callbacks and posted blocks
     * see a mismatch and do nothing.
     */
    private fun release() {
        releaseProximity()
        preparation?.cancel()
        preparation = null
        ticker?.cancel()
        ticker = null
        val exo = player
        player = null
        // The service is stopped only when none of its start requests are pending and one was
        // promoted.
        if (!hasPendingServiceStarts && activeService != null) {
            activeService = null
            try {
                context.stopService(Intent(context, VoicePlaybackService::class.java))
            } catch (_: RuntimeException) {
                // Stopping the service is best-effort.
            }
        }
        exo?.apply {
            removeListener(listener)
            removeAnalyticsListener(audioDiagnostics)
            release()
        }
    }

    /**
     * Logs audio underruns with buffer size and time since the last feed when debug logging is on.
     */
    private val audioDiagnostics = object : AnalyticsListener {
        override fun onAudioUnderrun(
            eventTime: AnalyticsListener.EventTime,
            bufferSize: Int,
            bufferSizeMs: Long,
            elapsedSinceLastFeedMs: Long,
        ) = trace {
            "audioUnderrun bufferMs=$bufferSizeMs sinceLastFeedMs=$elapsedSinceLastFeedMs"
        }
    }

    private companion object {
        const val LOG_TAG = "HeonVoicePlayback"
    }
}
