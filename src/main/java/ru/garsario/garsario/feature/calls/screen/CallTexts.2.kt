package ru.garsario.garsario.feature.calls.screen

import ru.garsario.garsario.core.calls.engine.CallAudioDevice
import ru.garsario.garsario.core.calls.engine.CallEngineState
import ru.garsario.garsario.core.calls.engine.CallPhase
import ru.garsario.garsario.core.calls.engine.NetTroubleCause
import ru.garsario.garsario.core.calls.mic.MicState
import ru.garsario.garsario.core.util.DartCompat
import ru.garsario.garsario.ui.icons.XionIcons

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
