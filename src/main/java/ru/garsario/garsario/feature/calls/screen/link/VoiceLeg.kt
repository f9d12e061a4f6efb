/*
 * Describes voice quality toward one peer and turns it into display text. Each VoicePath value
 * maps to a fixed Russian sentence, and RuFormats builds the numbers string from round-trip time
 * and loss.
 */
package ru.garsario.garsario.feature.calls.screen.link

import ru.garsario.garsario.core.calls.engine.VoicePath
import ru.garsario.garsario.core.util.RuFormats

/** Качество голоса до собеседника. */
data class VoiceLeg(
    val name: String,
    val grade: LinkGrade,
    val path: VoicePath,
    val note: String,
    val silent: Boolean,
    val loss: Double? = null,
    val rttMs: Double? = null,
) {
    val pathText: String get() = when (path) {
        VoicePath.Direct -> "Голос идёт напрямую"
        VoicePath.Relay -> "Голос идёт через промежуточный сервер"
        VoicePath.Unknown -> "Путь голоса пока неизвестен"
    }

    /**
     * Both values may be null and are handed to RuFormats unchanged.
     */
    val numbers: String get() = RuFormats.callLinkNumbers(rttMs, loss)
}
