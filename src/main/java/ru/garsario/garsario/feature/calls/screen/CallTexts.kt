package ru.garsario.garsario.feature.calls.screen

import androidx.compose.ui.graphics.vector.ImageVector
import java.time.Duration
import java.time.Instant
import ru.garsario.garsario.core.calls.engine.CallAudioDevice
import ru.garsario.garsario.core.calls.engine.CallEngineState
import ru.garsario.garsario.core.calls.engine.CallPhase
import ru.garsario.garsario.core.calls.engine.InvitedPeer
import ru.garsario.garsario.core.calls.engine.NetTroubleCause
import ru.garsario.garsario.core.calls.engine.WaitingCall
import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.core.util.RuPlural
import ru.garsario.garsario.feature.calls.screen.link.LinkGrade
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.core.calls.mic.MicState
import ru.garsario.garsario.core.util.DartCompat

/**
 * Сборка русских фраз звонка из того, что отдаёт движок. Экран только отрисовывает готовое.
 */
object CallTexts {

    /** Строка статуса: что происходит (или ошибка). */
    fun statusLine(s: CallEngineState, now: Instant): StatusLine = when {
        // An error outranks everything else: while `lastError` is set, neither the timer nor the
        // phase text is shown.
        s.lastError != null -> StatusLine(s.lastError, error = true)
        // Таймер показываем только в самом разговоре с известным началом.
        s.phase == CallPhase.Talking && s.talkStartedAt != null -> {
            // A start time later than `now` would give a negative duration. It is clamped to zero,
            // so the timer shows 00:00 rather than a negative value. Example: start 10:00:05, now
            // 10:00:03 gives 00:00.
            val elapsed = Duration.between(s.talkStartedAt, now).let { if (it.isNegative) Duration.ZERO else it }
            StatusLine(RuFormats.callTimer(elapsed), error = false)
        }
        else -> StatusLine(phaseTextOf(s), error = false)
    }

    /**
     * В групповом разговоре к таймеру добавляется число участников: «4 участника · 02:14».
     * Ошибка и не-разговорные фазы остаются как есть.
     */
    fun groupStatusLine(s: CallEngineState, now: Instant): StatusLine {
        val base = statusLine(s, now)
        // These are the same conditions under which `statusLine` shows the timer. The participant
        // count is only ever prefixed to a running timer, never to an error or phase text.
        if (base.error || s.phase != CallPhase.Talking || s.talkStartedAt == null) return base
        // The peer list does not include the local user. Three peers give 4, shown as «4 участника
        // · 02:14».
        val total = s.peers.size + 1   // + я
        return StatusLine("${participants(total)} · ${base.text}", error = false)
    }

    /** «N участников» с правильным падежом. */
    fun participants(count: Int): String = "$count ${RuPlural.choose(count, "участник", "участника", "участников")}"

    /** Не удалось переключить вывод звука на выбранное устройство. */
    fun switchFailed(device: CallAudioDevice): String =
        "Не получилось переключить на «${device.title}»"

    /** Участника позвали в разговор повторно. */
    fun reinvited(name: String): String = "Позвали ещё раз: $name"

    fun holdHint(mine: Boolean): String =
        if (mine) "Продолжить — кнопка «Удержание» внизу" else "Подождите, собеседник скоро вернётся"

    const val ALREADY_IN_CALL = "Вы уже разговариваете — сначала завершите этот звонок"

    const val NO_MEDIA_ACCESS = "Нет доступа к микрофону/камере. Разрешите в настройках и позвоните снова."

    const val RESTORED = "Связь восстановлена"

    /** Достигнут предел участников — это не сбой. */
    const val ROOM_FULL = "В звонке уже максимум участников"

    /** Микрофон отдан другому приложению. Отличаем в тексте от обрыва связи — это не сеть. */
    const val MIC_OTHER_APP = "Микрофон занят другим приложением — вас не слышно"

    /** Микрофон занят телефонным разговором устройства: своя фраза, чтоб не гадать «кто занял». */
    const val MIC_PHONE_CALL = "Микрофон занят телефонным разговором — вас не слышно"

    /** Заголовок выбора устройства вывода звука. */
    const val AUDIO_PICKER_TITLE = "Куда выводить звук"

    const val NO_AUDIO_DEVICES = "Не удалось получить список устройств звука"

    /** Пояснение к второму входящему звонку во время разговора. */
    const val WAITING_NOTE =
        "Можно ответить, оставив текущий разговор на удержании, или пригласить звонящего в этот разговор."

    /** Заголовок второго входящего звонка. */
    fun waitingTitle(w: WaitingCall): String {
        val who = w.callerName
        return if (w.video) "Видеозвонок: $who" else "Ещё звонок: $who"
    }

    /** Подпись приглашённого, пока он не подключился. */
    fun pendingLabel(p: InvitedPeer): String = when {
        // A decline takes precedence over no answer when both are set.
        p.declined -> "Отказался"
        p.noAnswer -> "Не ответил"
        else -> "Ожидаем ответа…"
    }

    const val NO_ANSWER = "Не отвечает"

    /**
     * Текст фазы. На этапе дозвона инициатор видит «Отправляем вызов…», остальные —
     * «Подключаемся к звонку…».
     */
    fun phaseText(phase: CallPhase, initiator: Boolean): String = when (phase) {
        CallPhase.Reaching -> if (initiator) "Отправляем вызов…" else "Подключаемся к звонку…"
        CallPhase.Ringing -> "Вызов…"
        CallPhase.Connecting -> "Соединяем…"
        CallPhase.Recovering -> "Плохая связь, восстанавливаем…"
        CallPhase.NetLost -> "Связь потеряна, восстанавливаем…"
        CallPhase.Talking -> "Разговор"
    }

    /** Текст фазы от движка, а если он пустой — стандартный для фазы. */
    fun phaseTextOf(s: CallEngineState): String =
        s.phaseText.ifBlank { phaseText(s.phase, s.initiator) }

    fun troubleText(cause: NetTroubleCause, phaseText: String): String = when (cause) {
        NetTroubleCause.NoNetwork -> "Нет интернета на вашем телефоне"
        NetTroubleCause.SwitchingNetwork -> "Телефон меняет сеть — подождите"
        // Сеть у телефона есть, а связи с сервером нет — отдельная причина, не «нет интернета».
        NetTroubleCause.NoServer -> "Нет связи с сервером — восстанавливаем"
        // These causes have no phrase of their own and show the caller's phase text unchanged.
        NetTroubleCause.Media, NetTroubleCause.Unknown -> phaseText
    }

    /** Иконка той же причины — чтобы подсказка читалась формой, не одним текстом. */
    fun troubleIcon(cause: NetTroubleCause): ImageVector = when (cause) {
        NetTroubleCause.NoNetwork -> XionIcons.signalCellularOff
        NetTroubleCause.SwitchingNetwork -> XionIcons.syncProblem
        NetTroubleCause.NoServer -> XionIcons.cloudOff
        NetTroubleCause.Media -> XionIcons.linkOff
        NetTroubleCause.Unknown -> XionIcons.wifiOff
    }

    /** Иконка текущего вывода звука. */
    fun routeIcon(s: CallEngineState): ImageVector {
        val active = s.selectedAudioDevice
        // The type strings must match exactly. An unknown type, or no selected device, falls
        // through to the flags.
        when (active?.type) {
            "speaker" -> return XionIcons.volumeUp
            "receiver" -> return XionIcons.hearing
            "wired" -> return XionIcons.headset
            "bluetooth" -> return XionIcons.bluetoothAudio
        }
        // Устройство не выбрано или тип неизвестен — иконку рисуем по флагам.
        if (s.bluetoothOn) return XionIcons.bluetoothAudio
        // Bluetooth is checked before speaker, so Bluetooth wins when both flags are set. The
        // receiver is the fallback when neither is set.
        if (s.speakerOn) return XionIcons.volumeUp
        return XionIcons.hearing
    }

    /** Подпись кнопки вывода звука. Называем прибор, на который пошёл звук. */
    fun routeLabel(s: CallEngineState): String {
        val active = s.selectedAudioDevice
        // This uses the same order and fallbacks as `routeIcon`, so the label and icon always name
        // the same device. Keep the two in step.
        when (active?.type) {
            "speaker" -> return "Динамик"
            "receiver" -> return "В ухо"
            "wired" -> return "Наушники"
            "bluetooth" -> return "Bluetooth"
        }
        if (s.bluetoothOn) return "Bluetooth"
        if (s.speakerOn) return "Динамик"
        return "В ухо"
    }

    /**
     * The first matching flag wins, so a device flagged as both speaker and wired gets the speaker
     * icon.
     */
    fun deviceIcon(d: CallAudioDevice): ImageVector = when {
        d.isSpeaker -> XionIcons.volumeUp
        d.isWired -> XionIcons.headset
        d.isBluetooth -> XionIcons.bluetoothAudio
        else -> XionIcons.hearing
    }

    /** Описание плитки для озвучивания: имя и, для подключённых, речь и микрофон. */
    fun tileSpeech(t: CallTile): String = buildString {
        append(t.name)
        if (t.pending == null) {
            // A muted participant is never announced as speaking, even when `speaking` is set.
            // Pending tiles get the name only.
            if (t.speaking && !t.muted) append(", говорит")
            if (t.muted) append(", микрофон выключен")
        }
    }

    /**
     * Качество связи собеседника тремя словами — «хорошая / средняя / плохая».
     */
    fun peerLinkLine(grade: LinkGrade): String {
        val word = when (grade) {
            LinkGrade.Good -> "хорошая"
            LinkGrade.Weak -> "средняя"
            LinkGrade.Broken -> "плохая"
            // While ringing or before any measurement, no grade is claimed.
            LinkGrade.Ringing, LinkGrade.Unknown -> "пока измеряем"
        }
        return "Связь с этим участником: $word"
    }

    /** Плашка «на удержании»: зависит от того, кто поставил удержание. */
    fun holdBanner(mine: Boolean, group: Boolean): String = when {
        // A hold placed by the other side gives the same text in group and one-to-one calls.
        !mine -> "Собеседник поставил разговор на удержание"
        group -> "Звонок на удержании — вас не слышат"
        else -> "Звонок на удержании — собеседник вас не слышит"
    }

    /**
     * «Подключился / Подключилась». Без сведений о поле — нейтральная форма.
     */
    fun peerNotice(joined: Boolean, female: Boolean? = null): String = when {
        joined && female == true -> "Подключилась"
        joined && female == false -> "Подключился"
        // `null` means the gender is unknown, so the neutral form is used; the same applies to
        // leaving.
        joined -> "Подключился(-ась)"
        female == true -> "Вышла"
        female == false -> "Вышел"
        else -> "Вышел(-ла)"
    }

    const val CHROME_HINT = "Коснитесь экрана — кнопки"
}

/** Human-readable label for an audio output device; unnamed Bluetooth devices get a generic one. */
val CallAudioDevice.title: String
    get() = when (type) {
        "speaker" -> "Громкая связь"
        "receiver" -> "В ухо"
        "wired" -> "Наушники"
        else -> DartCompat.trim(name).ifEmpty { "Bluetooth-гарнитура" }
    }

/**
 * Picks the single in-call banner to show: own connection trouble first, then a busy microphone,
 * then the restored notice. Nothing is shown while the call is on hold on either side.
 */
fun netBanner(
    s: CallEngineState,
    mic: MicState,
    showRestored: Boolean,
): NetBanner? {
    if (s.onHold || s.heldByPeer) return null
    val cause = s.netTroubleCause
    // Media and Unknown causes never get the own-trouble banner, even while recovering or lost;
    // they fall through to the microphone and restored checks.
    if (cause != NetTroubleCause.Media && cause != NetTroubleCause.Unknown &&
        (s.phase == CallPhase.Recovering || s.phase == CallPhase.NetLost)
    ) {
        return NetBanner(NetBannerKind.Mine, CallTexts.troubleIcon(cause), CallTexts.troubleText(cause, CallTexts.phaseTextOf(s)))
    }
    if (mic.takenByOther) {
        // Only reached when no own-trouble banner applies, so a busy microphone never hides the
        // connection banner.
        val title = if (mic.inPhoneCall)
            "Микрофон занят телефонным разговором — вас не слышно"
        else
            "Микрофон занят другим приложением — вас не слышно"
        return NetBanner(NetBannerKind.Mic, XionIcons.micOff, title)
    }
    if (showRestored) {
        return NetBanner(NetBannerKind.Restored, XionIcons.checkCircle, "Связь восстановлена")
    }
    return null
}

// === Connection-trouble helpers ===

/** True while the own or the peer's connection is troubled and the call is not on hold. */
fun netTrouble(s: CallEngineState): Boolean = when {
    s.onHold || s.heldByPeer -> false
    // Peer recovery counts here, although netBanner shows no banner for it.
    s.phase == CallPhase.Recovering || s.phase == CallPhase.NetLost || s.peerRecovering -> true
    else -> false
}

/** Russian plural form (1 / 2-4 / 5+), 11-14 → many. */
fun ruPlural(n: Int, one: String, few: String, many: String): String {
    // mod, unlike %, never goes negative: -1 gives 99 and 9, hence many. 21 gives one, 23 few, 112
    // many.
    val mod100 = n.mod(100)
    val mod10 = n.mod(10)
    return when {
        mod100 in 11..14 -> many
        mod10 == 1 -> one
        mod10 in 2..4 -> few
        else -> many
    }
}
