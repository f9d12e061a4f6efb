package ru.garsario.garsario.core.calls.engine

import java.util.concurrent.CancellationException
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import ru.garsario.garsario.core.calls.log.CallLog

@Singleton
class GroupCallEngine internal constructor(
    private val signaling: CallSignaling,
    internal val callService: CallServiceControl,
    private val proximity: ProximityControl,
    private val iceApi: CallsIceApi,
    internal val clock: CallClock,
) : CallEngine {

    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others, and Main.immediate
     * skips the re-dispatch when already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Insertion order is kept, so serviceTitle() receives names in the order peers were added.
     */
    internal val peers = LinkedHashMap<String, PeerConn>()

    private var roomId: String? = null
    private var roomTitle: String? = null
    internal var localMedia: RtcLocalMedia? = null
    internal val log = CallLog()

    @Volatile
    private var iceFromServer: List<IceServerSpec>? = null

    @Volatile
    internal var active: Boolean = false

    private var audioPollTick = 0
    private var bluetoothOn = false

    private var speakerOn = false

    internal var talkStartedAt: Long? = null

    internal var lastError: String? = null

    private var waitingCall: WaitingCall? = null

    private var allDeadSince: Long? = null
    private var emptySince: Long? = null
    private var peerEverJoined = false

    // Состояние уведомления звонка в шторке — последнее ОПУБЛИКОВАННОЕ (диф-проверка в
    // syncCallService: вызываем наружу, только если реально изменился заголовок/таймер/камера).
    private var svcStarted = false
    private var svcName: String? = null
    private var svcStartedAt = 0L
    private var svcVideo = false

    private var proximityOn = false

    internal var isVideo = false

    private fun tickPhase() {
        expireAck()
        reconcileStale()
        refreshPhase()
        // When this returns early, the audio poll, the timeouts below and publish() are all
        // skipped for this tick.
        if (!active || checkAckDeadline()) return
        // список аудиоустройств обновляем на каждом втором тике
        if (++audioPollTick >= 2) {
            audioPollTick = 0
            refreshAudioDevicesNow()
        }
        // полторы минуты ни одного живого соединения — звонок мёртв
        val anyAlive = peers.values.any { it.connState == RtcState.Connected }
        if (peers.isNotEmpty() && !anyAlive) {
            // The first tick with no connected peer records the time; if it is 10_000, the call
            // ends on the first tick at or after 100_000. Any connected peer, or an empty peer
            // map, resets it.
            val since = allDeadSince ?: clock.now().also { allDeadSince = it }
            if (clock.now() - since >= 90_000) {
                log.add("полторы минуты ни одного живого соединения — завершаем")
                lastError = "Связь прервалась. Попробуйте перезвонить."
                leaveNow()
                return
            }
        } else allDeadSince = null
        // пустоту считаем, только когда кто-то уже был и все ушли: через 50 с завершаем
        if (peers.isEmpty() && peerEverJoined) {
            val since = emptySince ?: clock.now().also { emptySince = it }
            if (clock.now() - since >= 50_000) {
                log.add("звонок активен, участников нет 50 с — завершаем")
                leaveNow()
                return
            }
        } else {
            emptySince = null
        }
        publish()
    }

    private fun serviceTitle(): String =
        CallRules.serviceTitle(peers.values.map { it.name }, roomTitle)

    /** Включена ли своя камера (не демонстрация экрана). */
    private val serviceHasCamera: Boolean
        get() = localMedia?.let { it.hasVideo && !it.screenSharing } == true

    private fun startCallService() {
        // The flags are stored before the call and are not rolled back if start() throws, so later
        // syncs still run.
        svcStarted = true
        svcName = serviceTitle()
        svcVideo = serviceHasCamera
        // таймер в шторке — от talkStartedAt
        svcStartedAt = talkStartedAt ?: 0L
        runCatching { callService.start(svcName, svcVideo, svcStartedAt) }
    }

    /**
     * Синхронизирует уведомление звонка в шторке: заголовок = имена участников,
     * таймер = talkStartedAt, признак камеры. Сервис обновляется ТОЛЬКО при реальном изменении.
     */
    internal fun syncCallService() {
        if (!svcStarted) return
        val name = serviceTitle()
        // 0 means talking has not started yet; startCallService() uses the same value, so the two
        // never differ on that alone.
        val startedAt = talkStartedAt ?: 0L
        val video = serviceHasCamera
        // The notification is touched only when title, timer or camera differ from what was last
        // published.
        if (name == svcName && startedAt == svcStartedAt && video == svcVideo) return
        svcName = name
        svcStartedAt = startedAt
        svcVideo = video
        runCatching { callService.update(name, video, startedAt) }
    }

    private fun stopCallService() {
        svcStarted = false
        svcName = null
        svcStartedAt = 0L
        svcVideo = false
        runCatching { callService.stop() }
    }

    /**
     * Включает или выключает гашение экрана у уха по правилам звонка
     * (см. [CallRules.proximityWanted]); наружу вызывает только при изменении.
     */
    internal fun syncProximity() {
        val wanted = CallRules.proximityWanted(active, isVideo, speakerOn, bluetoothOn, selectedAudioDevice())
        // Calls outward only on change; forceProximityOff() sets the sensor off even when the
        // stored flag already says off.
        if (wanted == proximityOn) return
        proximityOn = wanted
        log.add(if (wanted) "экран гаснет у уха: вкл" else "экран гаснет у уха: выкл")
        runCatching { proximity.set(wanted) }
    }

    /** Безусловно выключает гашение экрана у уха. */
    private fun forceProximityOff() {
        proximityOn = false
        runCatching { proximity.set(false) }
    }

    /** Пытается загрузить ICE-конфигурацию с паузами из [IceServers.PREFETCH_DELAYS_MS],
     *  пока она не получена. */
    private suspend fun prefetchIce() {
        for (delay in IceServers.PREFETCH_DELAYS_MS) {
            if (iceFromServer != null) return
            if (delay > 0) kotlinx.coroutines.delay(delay)
            // Checked again after the pause, so no request is made if a configuration arrived
            // while waiting.
            if (iceFromServer != null) break
            loadIce()
        }
    }

    /**
     * Одна попытка загрузить ICE-конфигурацию с таймаутом 4 с. Ошибки, кроме отмены,
     * глушим — остаёмся на зашитой конфигурации.
     */
    private suspend fun loadIce() {
        // The timeout catch must stay above the CancellationException one:
        // TimeoutCancellationException is a CancellationException, so in the other order a timeout
        // would be rethrown and cancel the caller instead of falling back.
        try {
            val element = withTimeout(4_000) { iceApi.ice() }
            val parsed = IceServers.parse(element)
            if (parsed != null) {
                iceFromServer = parsed
                log.add("ICE-конфигурация получена с сервера (${parsed.size} записей)")
            } else {
                log.add("ICE-конфигурация с сервера непригодна — остаёмся на зашитой")
            }
        } catch (e: TimeoutCancellationException) {
            // нет ответа — остаёмся на зашитой
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // сбой запроса — остаёмся на зашитой
        }
    }

    private fun iceConfig(): List<IceServerSpec> = iceFromServer ?: IceServers.FALLBACK

    override fun startCall(chatId: String, title: String, video: Boolean, direct: Boolean) {
        startOutgoingCall(chatId, title, video, direct)
    }

    override fun startCall(
        chatId: String,
        title: String,
        video: Boolean,
        direct: Boolean,
        inviteUserIds: List<String>,
    ) {
        // Throws IllegalArgumentException for a direct call, an empty list or a blank id.
        // Duplicate ids are dropped below.
        require(!direct && inviteUserIds.isNotEmpty() && inviteUserIds.all { it.isNotBlank() })
        startOutgoingCall(chatId, title, video, direct, inviteUserIds.distinct())
    }

    override fun startGameCall(roomId: String, title: String, direct: Boolean, playerIds: List<String>) {
        // The invite list is passed only for non-direct calls. Being minimized, a repeat start for
        // the same room opens no screen.
        startOutgoingCall(roomId, title, video = false, direct = direct, inviteUserIds = playerIds.takeIf { !direct }, minimized = true)
    }

    private fun startOutgoingCall(
        chatId: String,
        title: String,
        video: Boolean,
        direct: Boolean,
        inviteUserIds: List<String>? = null,
        minimized: Boolean = false,
    ) {
        onEngine {
            // A repeat start for the room already in progress only brings up the call screen.
            if (active && roomId == chatId) {
                if (!minimized) openCallScreenNow()
                return@onEngine
            }
            // UNDISPATCHED runs the start on this thread up to its first suspension.
            scope.launch(start = CoroutineStart.UNDISPATCHED) {
                runStartOutgoingCall(chatId, video, title, direct, inviteUserIds, minimized)
            }
        }
    }

    override fun acceptIncoming(roomId: String, callerName: String, video: Boolean, direct: Boolean?) {
        onEngine {
            // "call:accepted" is sent even when this room is already active.
            signaling.emit("call:accepted", CallSignals.room(roomId))
            if (active && this.roomId == roomId) {
                openCallScreenNow()
                return@onEngine
            }
            scope.launch(start = CoroutineStart.UNDISPATCHED) {
                runAcceptIncoming(roomId, direct, video, callerName)
            }
        }
    }

    override fun declineIncoming(roomId: String) {
        onEngine {
            signaling.emit("call:decline", CallSignals.decline(roomId, true))
            if (waitingCall?.roomId == roomId) setWaitingCall(null)
        }
    }

    override fun missIncoming(roomId: String) {
        onEngine {
            signaling.emit("call:decline", CallSignals.decline(roomId, false))
            if (waitingCall?.roomId == roomId) setWaitingCall(null)
        }
    }

    override fun offerWaitingCall(roomId: String, callId: String?, callerName: String, video: Boolean) {
        onEngine {
            if (!active) return@onEngine
            // callId falls back to roomId. The offer is dropped when no call is active.
            setWaitingCall(WaitingCall(roomId, callId ?: roomId, callerName, video))
        }
    }

    override fun cancelWaitingCall(roomId: String) {
        onEngine {
            if (waitingCall?.roomId == roomId) setWaitingCall(null)
        }
    }

}
