package ru.garsario.garsario.core.calls.engine

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import ru.garsario.garsario.core.calls.log.CallLog
import ru.garsario.garsario.core.realtime.SocketEvent

/**
 * Движок конференции: разбор `call:*` событий сокета и повторный вход
 * в комнату после переподключения сокета.
 */
@Singleton
class GroupCallEngine @Inject constructor(
    internal val clock: CallClock,
    private val scope: CoroutineScope,
) : CallEngine {
    internal val log: CallLog = AndroidCallLog

    internal val peers = LinkedHashMap<String, PeerConn>()
    internal val invited = LinkedHashMap<String, InvitedPeer>()
    private var ownGhostPossible = false

    private var ackAfterDisconnect133 = false
    @Volatile
    internal var active = false
    private var conferenceCallId: String? = null
    private var direct = false
    private var endWithBusy = false
    private var inviteError: String? = null
    private var joinOnLiveSocket = false
    private var joinSentAt: Long? = null
    internal var lastError: String? = null
    internal var localMedia: RtcLocalMedia? = null
    private var localSpeaking = false
    private var moderationError: String? = null
    private var muted = false
    private var mutedBeforeHold: Boolean? = null
    private var myId: String? = null
    internal var onHold = false
    private var roomId: String? = null
    internal var serverAckAt: Long? = null
    private var socketDisconnectPending133 = false
    private var waitingCall: WaitingCall? = null
    internal var isVideo = false
    private val localLevel = LevelProbe()
    private val localMeter = VoiceMeter()

    suspend fun onEvent(e: SocketEvent) {
        if (e.name == "socket:disconnected") {
            // Ack на прошлом сокете уже не придёт — сразу гасим ожидание
            // ответа сервера и пересчитываем фазу.
            if (active) {
                socketDisconnectPending133 = true
                // Cleared so only an ack that arrives after this disconnect can set it again.
                ackAfterDisconnect133 = false
                expireAck()
                refreshPhase()
                publish()
            }
            return
        }
        if (e.name == "socket:connected") {
            if (active) onSocketReconnected()
            return
        }
        if (!e.name.startsWith("call:")) return
        // Нет data → пустой объект.
        val d = (e.data as? JsonObject) ?: JsonObject(emptyMap())
        val eRoom = d.text("room")
        val eFrom = d.text("from")
        log.add("событие ${e.name} room=${eRoom} от=${eFrom ?: d.text("userId")}")
        // Гвард «не об этой конфе»: события чужой комнаты или чужого callId пропускаем.
        if (eRoom != null && eRoom != roomId) return
        if (e.name in setOf("call:declined", "call:microphone-muted", "call:moderation-result", "call:invited")) {
            val eCall = d.str("callId")
            // Only these four events check callId. An event without callId still passes.
            if (eCall != null && eCall != conferenceCallId) return
        }
        when (e.name) {
            "call:peers" -> onPeersList(d)
            "call:peer-joined" -> onPeerJoined(d)
            "call:peer-left" -> {
                val left = d.str("userId") ?: return
                log.add("участник $left вышел")
                removePeer(left)
            }
            "call:peer-net" -> onPeerNet(d)
            "call:busy" -> onBusy(d)
            "call:declined" -> {
                // Отклонивший — в userId или by; decline устаревшей ревизии инвайта игнорируем.
                val who = d.text("userId") ?: d.text("by") ?: ""
                val declineRev = d.int_("inviteRevision")?.toLong()
                val knownRev = invited[who]?.inviteRevision
                // A decline is ignored only when both revisions are known and differ. Example:
                // invited at revision 3, decline for revision 2 is dropped. If either revision is
                // missing, the decline is accepted.
                if (declineRev != null && knownRev != null && declineRev != knownRev) return
                // An empty sender clears no invitee, but a direct call with no peers still ends
                // below.
                if (who.isNotEmpty()) clearInvited(who, declined = true)
                if (direct && peers.isEmpty()) {
                    log.add("собеседник отклонил вызов")
                    endWithBusy = true
                    leaveNow()
                }
            }
            "call:cancelled" -> {
                // Cancel соответствующего waiting-входящего вне комнаты.
                val cancelledRoom = d.text("roomId") ?: d.text("chatId")
                // A cancel for the waiting incoming call is handled first and never touches the
                // current room.
                if (cancelledRoom != null && cancelledRoom == waitingCall?.roomId) {
                    setWaitingCall(null)
                    return
                }
                // В текущей комнате — собеседник отменил вызов, пока никто не подключился.
                if (cancelledRoom != null && cancelledRoom != roomId) return
                // Once any peer is in the room, a cancel no longer ends the call.
                if (peers.isNotEmpty()) return
                log.add("собеседник отменил звонок")
                leaveNow()
            }
            "call:signal" -> onSignal(d)
            "call:moderation-result" -> {
                // Unlike the general guard, a missing callId is rejected here.
                if (conferenceCallId == null || d.str("callId") != conferenceCallId) return
                // Успешный результат сбрасывает прошлую ошибку модерации.
                val code = d.str("reason")
                val message = if (d.isTrue("ok")) null else when (code) {
                    "protected_target" -> "Недостаточно прав для управления этим участником"
                    "not_present" -> "Участник уже вышел из звонка"
                    "unsupported_target" -> "Участнику нужно обновить HEON, чтобы выключить микрофон"
                    "not_conference" -> "Управление участниками доступно после входа третьего человека"
                    else -> "Не удалось выполнить действие: проверьте права и подключение"
                }
                moderationError = message
                publish()
            }
            "call:microphone-muted" -> {
                if (!active || conferenceCallId == null) return
                if (d.str("callId") != conferenceCallId) return
                // Only a mute aimed at this user in the current call changes local state.
                if (d.str("userId") != myId) return
                muted = true
                // После снятия hold микрофон останется выключенным.
                if (mutedBeforeHold != null) mutedBeforeHold = true
                localMedia?.setAudioEnabled(false)
                localSpeaking = false
                localLevel.reset()
                localMeter.reset()
                sendMediaState()
                publish()
            }
            "call:invite-failed" -> {
                // An empty or missing reason changes nothing and publishes nothing.
                val note = d.text("reason")?.takeIf { it.isNotEmpty() }
                if (note != null) {
                    lastError = note
                    inviteError = note
                    publish()
                }
            }
            "call:invited" -> markInvitedNow(CallSignals.invitedFrom(d["peers"]))
        }
    }

    private fun onSocketReconnected() {
        val r = roomId ?: return
        log.add("сокет переподключился — входим в комнату заново")
        // Ack сохраняем, только если он пришёл уже после обрыва сокета;
        // иначе заново ждём подтверждения входа с ретраями.
        val keepAck = socketDisconnectPending133 && ackAfterDisconnect133 && serverAckAt != null
        socketDisconnectPending133 = false
        ackAfterDisconnect133 = false
        if (!keepAck) serverAckAt = null
        if (serverAckAt == null) {
            // Join retry timing counts from this rejoin.
            joinSentAt = clock.now()
            startJoinRetry()
        }
        refreshIdentity()
        refreshPhase()
        publish()
        if (joinOnLiveSocket) ownGhostPossible = true
        emitJoin(r, isVideo, initiator = false)
        sendNetState()
        if (onHold) sendHoldState()
        // ICE restart для неподключённых пиров запускает только impolite-сторона,
        // не чаще раза в 10 с (кроме состояния Failed).
        val now = clock.now()
        // Loops over a copy, so changes to peers during the pass do not touch this iteration.
        for ((userId, pc) in peers.entries.toList()) {
            val state = pc.connState
            if (state == RtcState.Connected) continue
            if (CallRules.polite(myId, userId)) continue
            if (pc.restarting) continue
            val lastRestart = pc.lastIceRestartAt
            // A null lastIceRestartAt means no restart yet. Failed skips the 10 s limit. Example:
            // restart at t=3 000, reconnect at t=8 000 gives 5 000 < 10 000, so the peer is
            // skipped unless it is Failed.
            if (lastRestart != null && now - lastRestart < 10_000L && state != RtcState.Failed) {
                log.add("ICE restart → $userId пропущен: был недавно")
                continue
            }
            // The flag is set before the launch, so while it stays set the restarting check skips
            // this peer and no second restart starts for it.
            pc.restarting = true
            scope.launch { iceRestart(userId, pc.pc) }
        }
    }

}
