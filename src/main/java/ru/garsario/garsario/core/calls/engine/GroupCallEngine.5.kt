package ru.garsario.garsario.core.calls.engine

import java.util.UUID
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ru.garsario.garsario.core.calls.log.CallLog
import ru.garsario.garsario.core.storage.AudioRoutePref

@Singleton
class GroupCallEngine @Inject constructor(
    private val rtc: RtcBackend,
    private val audio: CallAudioControl,
    private val permissions: CallPermissionsGate,
    private val prefs: CallPrefs,
    private val identity: CallIdentity,
    private val log: CallLog,
    private val clock: CallClock,
    private val scope: CoroutineScope,
) : CallEngine {

    private var ackAfterDisconnect133 = false
    @Volatile
    private var active = false
    private var allDeadSince: Long? = null
    private var btAvailable = false
    private var cameraOffBeforeHold: Boolean? = null
    private var clientJoinAttemptId: String? = null
    private var commStopJob: Job? = null
    private var direct = false
    private var emptySince: Long? = null
    private var everAcked = false
    private var initiator = false
    private var inviteError: String? = null
    private var joinGen = 0
    private var joinOnLiveSocket = false
    private var joinSentAt: Long? = null
    private var lastError: String? = null
    private var localMedia: RtcLocalMedia? = null
    private var mutedBeforeHold: Boolean? = null
    private var myId: String? = null
    private var myName: String? = null
    private var netStateSent = false
    private var onHold = false
    private var ownGhostPossible = false
    private var phaseAt: Long? = null
    private var phasePoll: Job? = null
    private var pickPeers = false
    private var picking = false
    private var recoveringPeer = false
    private var roomId: String? = null
    private var roomTitle: String? = null
    private var selectedInviteUserIds: List<String>? = null
    private var serverAckAt: Long? = null
    private var socketDisconnectPending133 = false
    private var talkStartedAt: Long? = null
    private var waitingCall: WaitingCall? = null
    private var weak = false
    private var isVideo = false
    private var phase: CallPhase? = null
    private val audioListener = object : CallAudioControl.Listener {}

    private suspend fun joinInternal(
        room: String,
        video: Boolean,
        title: String?,
        initiator: Boolean,
        direct: Boolean,
        inviteUserIds: List<String>?,
    ) {
        if (active) {
            // Joining the room already in progress does nothing.
            if (roomId == room) return
            finishPreviousCall(room)
            // finishPreviousCall may leave the old call active, and in that case this join is
            // dropped.
            if (active) return
        }
        // Each join takes a new generation number. After every suspension point the code compares
        // it with joinGen, so a join that a newer one has overtaken stops without touching shared
        // state.
        val gen = ++joinGen
        clientJoinAttemptId = UUID.randomUUID().toString()
        selectedInviteUserIds = inviteUserIds
        rtc.beginCall()
        // Отложенная остановка режима связи отменяется; при неудачном входе глушим его сами.
        val hadCommStop = commStopJob != null
        commStopJob?.cancel(); commStopJob = null
        this.roomId = room; this.roomTitle = title; isVideo = video
        lastError = null
        inviteError = null; pickPeers = false
        active = true; this.direct = direct
        myId = identity.getMyId()
        weak = prefs.getWeakNetMode()
        this.initiator = initiator; phase = CallPhase.Reaching; serverAckAt = null; joinSentAt = null
        socketDisconnectPending133 = false
        ackAfterDisconnect133 = false
        everAcked = false
        joinOnLiveSocket = false
        ownGhostPossible = false
        stopGhostRejoin()
        phaseAt = clock.now(); talkStartedAt = null
        recoveringPeer = false
        emptySince = null; allDeadSince = null
        netStateSent = false
        onHold = false
        mutedBeforeHold = null
        cameraOffBeforeHold = null
        waitingCall = null
        picking = false
        log.add("join room=$room видео=$video исходящий=$initiator 1на1=$direct")
        publish()

        // Сбой проверки прав считается отказом.
        val granted = try {
            permissions.ensure(video)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            false
        }
        // Пока ждали права, мог начаться другой join или звонок сняли.
        if (this.joinGen != gen || !active) return
        if (!granted) {
            active = false
            log.add("join прерван: нет прав на микрофон/камеру")
            lastError = "Нет доступа к микрофону/камере. Разрешите в настройках и позвоните снова."
            if (hadCommStop) stopCommModeNow()
            publish()
            return
        }
        try {
            prefs.awaitLoaded()
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            // настройки не догрузились — идём с тем, что есть
        }
        // Weak-net mode is read again because the value read before awaitLoaded may predate
        // loading.
        weak = prefs.getWeakNetMode()

        var enteredVideo = video
        val media = try {
            rtc.openLocalMedia(video)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            // Не открылось с камерой — пробуем только микрофон.
            try {
                // When the camera fails, the call continues audio-only, and isVideo is cleared
                // below so routing and the UI treat it as voice.
                rtc.openLocalMedia(false).also { enteredVideo = false }
            } catch (e: CancellationException) {
                throw e
            } catch (t2: Throwable) {
                // A superseded attempt leaves the error and active flag to the newer join.
                if (this.joinGen != gen) return
                active = false
                log.add("join прерван: нет доступа к устройству \u2014 $t2")
                lastError = CallRules.deviceError(t2)
                if (hadCommStop) stopCommModeNow()
                publish()
                return
            }
        }
        // The opened devices must be released here, because nothing else references this media
        // once the attempt is abandoned.
        if (this.joinGen != gen || !active) {
            media.dispose()
            return
        }
        if (!enteredVideo) isVideo = false
        localMedia = media
        applyLocalTracks()
        startCallService()
        try {
            audio.startCommMode(audioListener)
            btAvailable = audio.hasBluetoothOutput()
            refreshAudioDevicesNow()
            when (prefs.getAudioRoutePref()) {
                AudioRoutePref.Speaker -> setSpeakerNow(true)
                AudioRoutePref.Receiver -> setSpeakerNow(false)
                // If Bluetooth is preferred but absent, the call falls back to the Auto rule:
                // speaker for video, earpiece for voice.
                AudioRoutePref.Bluetooth -> if (btAvailable) setBluetoothNow() else setSpeakerNow(isVideo)
                AudioRoutePref.Auto -> setSpeakerNow(isVideo)
            }
            syncProximity()

            myName = identity.getMyName()
            refreshIdentity()
            publish()

            subscribeEvents()

            // The send time is stamped before emitting so that the ack timing and join retry
            // measure from this moment.
            joinSentAt = clock.now()
            emitJoin(room, video, initiator)
            startJoinRetry()
            // Раз в секунду продвигаем фазу звонка; сбой тика только пишется в лог.
            phasePoll?.cancel()
            // Any earlier poller is cancelled first so that only one phase loop runs.
            phasePoll = scope.launch {
                while (isActive) {
                    delay(1000L)
                    try {
                        tickPhase()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (t: Throwable) {
                        log.add("тик звонка: сбой \u2014 $t")
                    }
                }
            }

            startLevelPolling()
            startNetWatch()
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            log.add("join сорвался после старта сервиса: $t")
            lastError = "Не удалось начать звонок. Попробуйте ещё раз."
            // The call service and comm mode are already started at this point, so a failure runs
            // the full leave rather than just clearing flags.
            leaveNow(); return
        }
        // The ring timeout is armed only if this attempt is still the current live call.
        if (active && this.joinGen == gen) armRingTimeout()
    }

}
