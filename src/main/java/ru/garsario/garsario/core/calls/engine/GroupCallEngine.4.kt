package ru.garsario.garsario.core.calls.engine

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.garsario.garsario.app.nav.CallRoute
import ru.garsario.garsario.app.nav.NavRequests
import ru.garsario.garsario.core.calls.log.CallLog

/**
 * Движок звонков: состоянием звонка управляет только скоуп движка.
 */
@Singleton
class GroupCallEngine @Inject constructor(
    private val signaling: CallSignaling,
    private val identity: CallIdentity,
    private val nav: NavRequests,
    private val log: CallLog,
    private val scope: CoroutineScope,
) : CallEngine {

    // открыт ли экран звонка
    private var screenOpen = false
    private var roomTitle: String? = null

    // true — прямой 1:1 вызов
    private var direct: Boolean = false

    private var roomId: String? = null
    private var selectedInviteUserIds: List<String>? = null
    private var initiator = false
    private var myName: String? = null

    private var waitingCall: WaitingCall? = null
    private var inviteError: String? = null

    /** true, если звонок с видео. */
    var isVideo: Boolean = false
        private set

    /** Активен ли звонок. */
    @Volatile
    private var active = false

    override fun cancelWaitingCall(roomId: String) {
        onEngine {
            // An empty id never cancels, and a push for any room other than the waiting call's
            // room is ignored.
            if (roomId.isNotEmpty() && roomId == waitingCall?.roomId) {
                log.add("ожидающий вызов отменён (пуш)")
                setWaitingCall(null)
            }
        }
    }

    override fun invite(userIds: List<String>) {
        onEngine {
            val r = roomId
            // Invites are dropped silently unless a call is active in a known room and at least
            // one user is given.
            if (!active || r == null || userIds.isEmpty()) return@onEngine
            val me = myName ?: identity.myName
            signaling.emit("call:invite-users", CallSignals.invite(r, userIds, me ?: "Звонок", isVideo))
            // A fresh invite clears the previous error, so the published state never shows a stale
            // failure.
            inviteError = null
            publish()
        }
    }

    override fun hangUp() {
        onEngine { leaveNow() }
    }

    override fun openCallScreen() {
        onEngine { openCallScreenNow() }
    }

    private fun openCallScreenNow() {
        val r = roomId
        // Navigation fires only once per open screen, and only for an active call with a room.
        if (r != null && active && !screenOpen) {
            // The last flag is true whenever an invite list was chosen, even an empty one.
            nav.open(CallRoute(r, roomTitle ?: "Звонок", isVideo, !initiator, direct, selectedInviteUserIds != null))
        }
    }

    /** Если идёт звонок в другой комнате — завершить его перед входом в новую. */
    private suspend fun finishPreviousCall(nextRoom: String) {
        // Rejoining the same room keeps the live call, and with no active call nothing is torn
        // down.
        if (active && roomId != nextRoom) {
            log.add("вход в $nextRoom при живом звонке $roomId — прежний завершаем")
            leaveNow()
            delay(300L)
        }
    }

    override fun join(roomId: String, video: Boolean, title: String?, initiator: Boolean, direct: Boolean) {
        onEngine { launchJoin(roomId, video, title, initiator, direct) }
    }

    /** Запустить вход на скоупе движка. */
    private fun launchJoin(room: String, video: Boolean, title: String?, initiator: Boolean, direct: Boolean, inviteUserIds: List<String>? = null): Job =
        // UNDISPATCHED: тело стартует синхронно в вызывающем потоке,
        // до первой точки приостановки.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            joinInternal(room, video, title, initiator, direct, inviteUserIds)
        }
}
