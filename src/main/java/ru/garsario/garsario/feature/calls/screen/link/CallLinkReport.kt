package ru.garsario.garsario.feature.calls.screen.link

import androidx.compose.runtime.Immutable
import ru.garsario.garsario.core.calls.engine.CallEngineState
import ru.garsario.garsario.core.calls.engine.CallPeer
import ru.garsario.garsario.core.calls.engine.NetTroubleCause
import ru.garsario.garsario.core.calls.engine.VoicePath
import ru.garsario.garsario.core.net.NetKind
import ru.garsario.garsario.core.util.DartCompat

/**
 * Карта связи вызова: [CallLinkReport.of] строит её из [CallEngineState], экран только рисует.
 * [signalFar] — худшая линия среди узлов собеседников; [overall] — главная оценка звонка,
 * которая учитывает голосовые звенья и узкий канал.
 */
@Immutable
data class CallLinkReport(
    /** Связь с нашим сервером: сеть телефона и ответ сервера на вызов. */
    val signalNear: LinkGrade,
    /** Подпись к [signalNear]. */
    val signalNote: String,
    /** Имя собеседника или число собеседников. */
    val peerLabel: String,
    /** Узлы связи: по одному на собеседника. */
    val nodes: List<PeerNode>,
    /** Голосовое звено к каждому собеседнику. */
    val voice: List<VoiceLeg>,
    /** Плохая связь по данным вызова; при зелёных звеньях опускает [overall] до Weak. */
    val narrowChannel: Boolean,
    /** Своё звено: Broken, если на телефоне нет сети. */
    val selfGrade: LinkGrade,
    /** Сервер подтвердил вызов — Good, иначе Unknown. */
    val serverGrade: LinkGrade,
    /** Текущий тип сети телефона. */
    val net: NetKind?,
    /** Голос ко всем собеседникам идёт напрямую, минуя сервер. */
    val serverIdle: Boolean,
) {
    /** Худшая линия среди узлов; Unknown, если узлов нет. */
    val signalFar: LinkGrade
        get() {
            if (nodes.isEmpty()) return LinkGrade.Unknown
            var grade = LinkGrade.Good
            for (n in nodes) grade = worst(grade, n.line)
            return grade
        }

    /** Худшее из голосовых звеньев (Weak при узком канале); без звеньев — худшее из сигнальных оценок. */
    val overall: LinkGrade
        get() {
            // With no voice legs, the grade falls back to the signal grades. The placeholder node
            // from of() has an Unknown line, so it is part of this.
            if (voice.isEmpty()) return worst(signalNear, signalFar)
            var noisiest = LinkGrade.Good
            for (leg in voice) noisiest = worst(noisiest, leg.grade)
            // Narrow channel only downgrades an all-Good set of legs to Weak. A leg that is
            // already Weak, Broken or Unknown keeps its grade.
            if (noisiest == LinkGrade.Good && narrowChannel) return LinkGrade.Weak
            return noisiest
        }

    companion object {
        /**
         * Собрать отчёт о связи вызова.
         *
         * @param poorLink признак плохой связи; по умолчанию берётся из [CallEngineState.poorLink].
         */
        fun of(call: CallEngineState, poorLink: Boolean = call.poorLink): CallLinkReport {
            val noNetwork = call.netTroubleCause == NetTroubleCause.NoNetwork
            val deadServer = call.netTroubleCause == NetTroubleCause.NoServer
            val overall = when {
                noNetwork || deadServer -> LinkGrade.Broken
                !call.serverAcked -> LinkGrade.Unknown
                else -> LinkGrade.Good
            }
            val overallNote = when {
                // No network is checked before the dead server, so its message wins when both
                // could apply.
                noNetwork ->
                    "На телефоне нет сети — позвонить и согласовать не получится"
                deadServer ->
                    "Нет связи с нашим сервером — восстанавливаем"
                !call.serverAcked ->
                    "Отправляем вызов — сервер пока не ответил"
                // This branch is only reached once the server has acknowledged the call.
                call.peers.isEmpty() ->
                    "Вызов принят сервером, ждём собеседника"
                else ->
                    "Вызов и согласование проходят"
            }

            val legs = call.peers.map { legOf(call, it) }
            val first = call.peers.firstOrNull()?.name
                ?.let { DartCompat.trim(it) }?.takeIf { it.isNotEmpty() } ?: "Собеседник"
            // With no peers, the label is the same fallback name that first already holds.
            val peerLabel = when {
                call.peers.size == 1 -> first
                call.peers.isNotEmpty() -> "Собеседники (${call.peers.size})"
                else -> first
            }

            // The own link depends only on the phone network; a dead server does not affect it.
            val selfGrade = if (noNetwork) LinkGrade.Broken else LinkGrade.Good
            val serverGrade = if (call.serverAcked) LinkGrade.Good else LinkGrade.Unknown
            // Узел собеседника берёт звено с тем же порядковым номером.
            val gPeer = call.peers.mapIndexed { i, p ->
                val leg = legs.getOrNull(i)
                PeerNode(
                    badge = initialsOf(p.name),
                    name = leg?.name ?: "Собеседник",
                    line = when {
                        // A peer lost by the server is Broken, whatever its voice leg reports.
                        p.serverLost -> LinkGrade.Broken
                        leg != null -> leg.grade
                        else -> LinkGrade.Good
                    },
                    dot = when {
                        p.serverLost -> LinkGrade.Broken
                        call.serverAcked -> LinkGrade.Good
                        else -> LinkGrade.Unknown
                    },
                )
            }.ifEmpty {
                // Собеседника ещё нет: линия неизвестна, а принятый сервером вызов уже звонит.
                listOf(
                    PeerNode(
                        badge = "?",
                        name = "Собеседник",
                        line = LinkGrade.Unknown,
                        dot = if (call.serverAcked) LinkGrade.Ringing else LinkGrade.Unknown,
                    ),
                )
            }

            // signalNear takes the local server-side grade, not the overall property of the
            // report.
            return CallLinkReport(
                signalNear = overall,
                signalNote = overallNote,
                peerLabel = peerLabel,
                nodes = gPeer,
                voice = legs,
                narrowChannel = poorLink,
                selfGrade = selfGrade,
                serverGrade = serverGrade,
                net = call.netKind,
                serverIdle = legs.isNotEmpty() && legs.all { it.path == VoicePath.Direct },
            )
        }

        /**
         * Одно голосовое звено к собеседнику: оценка, подпись и путь звука.
         */
        internal fun legOf(call: CallEngineState, c: CallPeer): VoiceLeg {
            val name = c.name?.let { DartCompat.trim(it) }?.takeIf { it.isNotEmpty() } ?: "Собеседник"
            val probe = c.probe
            val connected = c.connectionState == "connected"
            // Any other state value lands in the "connecting" branch and gets Unknown.
            val failed = c.connectionState == "failed" ||
                c.connectionState == "closed" || c.connectionState == "disconnected"
            // Тишина по выбору: собеседник выключил микрофон или разговор на удержании — это не поломка связи.
            val silenced = c.remoteMuted || c.remoteHold || call.onHold

            val grade: LinkGrade
            val note: String
            // Branch order decides the grade. A failed transport wins over everything else. Remote
            // hold is Good even when no audio arrives. Recovering is checked before the loss and
            // delay measurements.
            when {
                failed -> {
                    grade = LinkGrade.Broken
                    note = "Голос до собеседника не проходит — восстанавливаем"
                }
                !connected -> {
                    grade = LinkGrade.Unknown
                    note = "Соединяемся — пока судить не по чему"
                }
                // «Поставил на удержание» — намеренная тишина с другого конца.
                c.remoteHold -> {
                    grade = LinkGrade.Good
                    note = "Соединение есть, собеседник поставил разговор на удержание"
                }
                // Связь установлена, а звука от собеседника нет, хотя он не молчит намеренно.
                probe != null && probe.voiceArriving == false && !silenced -> {
                    grade = LinkGrade.Broken
                    note = "Соединение есть, а звук от собеседника не приходит"
                }
                c.remoteRecovering -> {
                    grade = LinkGrade.Weak
                    note = "Собеседник восстанавливает свою связь"
                }
                // Поток есть, но с потерями или задержкой.
                probe != null && probe.strained -> {
                    grade = LinkGrade.Weak
                    // A null loss counts as 0, so it gets the delay note. For example, loss 0.08
                    // gives the loss note and loss 0.03 gives the delay note.
                    note = if ((probe.loss ?: 0.0) > 0.05)
                        "Часть звука теряется по дороге — голос может прерываться"
                    else
                        "Звук идёт долго — собеседник отвечает с задержкой"
                }
                // Есть измеренный поток — голос реально идёт.
                probe != null && (probe.loss != null || probe.rttMs != null) -> {
                    grade = LinkGrade.Good
                    // Собеседник выключил микрофон — канал при этом хороший.
                    note = if (c.remoteMuted) {
                        "Соединение хорошее, микрофон собеседника выключен"
                    } else "Голос идёт ровно"
                }
                else -> {
                    grade = LinkGrade.Good
                    note = "Соединение установлено, качество ещё измеряем"
                }
            }

            return VoiceLeg(
                name = name,
                grade = grade,
                path = probe?.path ?: VoicePath.Unknown,
                note = note,
                silent = silenced,
                loss = probe?.loss,
                rttMs = probe?.rttMs,
            )
        }
    }
}
