package ru.garsario.garsario.core.calls.engine

import ru.garsario.garsario.core.net.NetKind

/**
 * Чистые правила звонка — без Android и WebRTC.
 */
object CallRules {

    /* Таймауты и бюджеты повторов. */
    const val ACK_DEADLINE_MS = 10_000L
    const val WATCHDOG_MS = 9_000L
    const val WATCHDOG_AFTER_SOFT_MS = 11_000L
    const val WATCHDOG_AFTER_NET_SWITCH_MS = 6_000L
    const val WATCHDOG_AFTER_RECREATE_MS = 14_000L
    const val WATCHDOG_RETRY_MS = 8_000L
    const val WATCHDOG_SLOW_RETRY_MS = 15_000L
    const val RECOVERY_DEADLINE_MS = 12_000L
    const val ICE_RESTART_MIN_INTERVAL_MS = 10_000L
    const val ICE_RESTART_CALM_MS = 3_000L
    const val EMPTY_ROOM_MS = 50_000L
    const val NET_DEBOUNCE_MS = 800L
    const val ROUTE_SETTLE_MS = 2_000L
    const val ALL_DEAD_MS = 90_000L
    const val NO_NET_GRACE_MS = 3_000L
    const val NO_SERVER_GRACE_MS = 3_000L
    const val SWITCH_GRACE_MS = 12_000L
    const val WATCHDOG_DISCONNECTED_MS = 8_000L
    const val WATCHDOG_ANSWER_FAILED_MS = 3_000L
    const val WATCHDOG_CLOSED_EARLY_MS = 400L
    const val PHASE_MIN_INTERVAL_MS = 1_000L
    const val INVITE_WAIT_MS = 45_000L
    const val INVITE_RESULT_MS = 5_000L
    const val JOIN_RETRY_MS = 2_000L
    /**
     * A count of attempts, unlike the millisecond values around it.
     */
    const val JOIN_RETRY_MAX = 15
    const val GHOST_REJOIN_MS = 10_000L
    const val GHOST_REJOIN_MAX = 6
    const val RING_TIMEOUT_OUTGOING_MS = 60_000L
    const val RING_TIMEOUT_INCOMING_MS = 45_000L

    /* Тексты ошибок (читается пользователем, не менять молча). */
    const val ERR_NOT_ESTABLISHED =
        "Связь с собеседником не установилась. Попробуйте перезвонить."
    const val ERR_DROPPED = "Связь прервалась. Попробуйте перезвонить."
    const val ERR_FULL = "В звонке уже максимум участников"
    const val ERR_MINE = "Этот звонок уже идёт на другом вашем устройстве"
    const val ERR_DENIED = "Этот звонок вам недоступен"
    const val ERR_NO_PERMISSIONS =
        "Нет доступа к микрофону/камере. Разрешите в настройках и позвоните снова."
    const val ERR_START_FAILED = "Не удалось начать звонок. Попробуйте ещё раз."
    const val NO_ANSWER = "Не отвечает"

    /** Ошибки, которые относятся к прошлой попытке соединения. */
    val STALE_ERRORS: Set<String> = setOf(ERR_NOT_ESTABLISHED, ERR_DROPPED)

    /** Не удалось включить микрофон или камеру. */
    fun deviceError(e: Throwable) = "Не удалось включить микрофон/камеру: ${e.message ?: e}"

    /**
     * Initiator changes only the Reaching text.
     */
    fun phaseText(phase: CallPhase, initiator: Boolean): String = when (phase) {
        CallPhase.Reaching -> if (initiator) "Отправляем вызов…" else "Подключаемся к звонку…"
        CallPhase.Ringing -> "Вызов…"
        CallPhase.Connecting -> "Соединяем…"
        CallPhase.Recovering -> "Плохая связь, восстанавливаем…"
        CallPhase.NetLost -> "Связь потеряна, восстанавливаем…"
        CallPhase.Talking -> "Разговор"
    }

    /**
     * Фаза как функция наблюдаемых фактов, а не набор мутабельных флагов:
     * невозможно «застрять» в фазе, которая больше неверна для реального
     * состояния.
     */
    fun computePhase(
        anyConnected: Boolean,
        serverAcked: Boolean,
        talkStarted: Boolean,
        socketConnected: Boolean,
        noPeers: Boolean,
        recoveringPeer: Boolean,
        anyPeerRecovering: Boolean,
    ): CallPhase = when {
        // Order matters: a live connection always means Talking, and Reaching applies only while
        // the server has not acked and talk has not started, so a call that once talked never
        // falls back to it.
        anyConnected -> CallPhase.Talking
        !serverAcked && !talkStarted -> CallPhase.Reaching
        // Once past Reaching, a lost signalling socket outranks any peer state.
        !socketConnected -> CallPhase.NetLost
        // With no peers, a peer being recovered shows Recovering instead of Ringing.
        noPeers -> if (recoveringPeer) CallPhase.Recovering else CallPhase.Ringing
        anyPeerRecovering -> CallPhase.Recovering
        else -> CallPhase.Connecting
    }

    /**
     * Классификация причины потери связи. Важен порядок проверок.
     */
    fun netTroubleCause(
        now: Long,
        netKind: NetKind,
        netNoneSince: Long?,
        netSwitchAt: Long?,
        socketConnected: Boolean,
        phaseAt: Long?,
    ): NetTroubleCause = when {
        // Order matters. No network counts only after 3 s without one; until then a switch within
        // the last 12 s (inclusive, so a switch at 0 still counts at 12000) or a live socket
        // decides. NoServer needs the phase to have lasted 3 s on Wifi, Mobile or Vpn; any other
        // kind ends as Unknown.
        netKind == NetKind.None && netNoneSince != null &&
            now - netNoneSince >= NO_NET_GRACE_MS -> NetTroubleCause.NoNetwork
        // Переключение сети только что случилось — причина в нём.
        netSwitchAt != null && now - netSwitchAt <= SWITCH_GRACE_MS -> NetTroubleCause.SwitchingNetwork
        // Сокет сигнализации жив — проблема в медиапути.
        socketConnected -> NetTroubleCause.Media
        // Сеть есть, но до сервера не достучаться.
        phaseAt != null && now - phaseAt >= NO_SERVER_GRACE_MS &&
            (netKind == NetKind.Wifi || netKind == NetKind.Mobile || netKind == NetKind.Vpn) ->
            NetTroubleCause.NoServer
        else -> NetTroubleCause.Unknown
    }

    /**
     * Вежливая сторона — младший id по строковому сравнению.
     */
    fun polite(myId: String?, peerId: String): Boolean = (myId ?: "") < peerId

    /**
     * [noNetwork] — на устройстве нет интернета вообще.
     */
    fun ackDeadlineError(initiator: Boolean, noNetwork: Boolean): String {
        // Initiator and joiner get different prefixes; noNetwork only picks the reason suffix.
        val base = if (initiator) "Вызов не отправлен" else "Не удалось подключиться к звонку"
        return if (noNetwork) "$base: на телефоне нет интернета. Проверьте связь и попробуйте снова"
        else "$base: нет связи с нашим сервером. Попробуйте ещё раз"
    }

    /** [all] — заняты все приглашённые. */
    fun busyText(names: List<String>, all: Boolean): String {
        // Empty names fall back to generic wording, still split by all.
        if (names.isEmpty()) {
            return if (all) "Абонент занят. Попробуйте позвонить позже."
            else "Кто-то из приглашённых сейчас говорит по телефону."
        }
        // Three names give "A, B и C"; more than one name switches the verb to plural.
        val who = if (names.size == 1) names.first()
        else names.dropLast(1).joinToString(", ") + " и " + names.last()
        val verb = if (names.size == 1) "говорит" else "говорят"
        return if (all) "$who сейчас $verb по телефону. Попробуйте позже."
        else "$who сейчас $verb по телефону — ждём остальных."
    }

    /** Заголовок уведомления: до двух имён через запятую, иначе число участников. */
    fun serviceTitle(peerNames: List<String?>, roomTitle: String?): String {
        // Null and blank names are dropped, so a list of blanks falls back to the room title, then
        // to "Звонок".
        val names = peerNames.map { it?.trim() ?: "" }.filter { it.isNotEmpty() }
        if (names.isEmpty()) return roomTitle?.trim()?.takeIf { it.isNotEmpty() } ?: "Звонок"
        // The count is names plus one: three peer names give "Участников: 4".
        return if (names.size <= 2) names.joinToString(", ")
        else "Участников: ${names.size + 1}"
    }

    /**
     * Нужно ли гасить экран датчиком приближения: только в активном аудиозвонке
     * без громкой связи и Bluetooth, когда выбран динамик телефона или ничего.
     */
    fun proximityWanted(
        active: Boolean,
        isVideo: Boolean,
        speakerOn: Boolean,
        bluetoothOn: Boolean,
        selected: CallAudioDevice?,
    ): Boolean {
        if (!active || isVideo || speakerOn || bluetoothOn) return false
        // No selected device is treated like the receiver; any other selected device turns
        // proximity off.
        if (selected != null && !selected.isReceiver) return false
        return true
    }

    /** Поэлементное сравнение списков устройств по id, selected и name. */
    fun sameDevices(a: List<CallAudioDevice>, b: List<CallAudioDevice>): Boolean =
        a.size == b.size && a.indices.all { i ->
            a[i].id == b[i].id && a[i].selected == b[i].selected && a[i].name == b[i].name
        }
}
