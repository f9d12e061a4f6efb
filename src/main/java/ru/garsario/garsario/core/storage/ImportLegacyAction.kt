/*
 * Copies imported legacy values into a mutable snapshot; a null argument is skipped, so the
 * existing key keeps its stored value.
 */
package ru.garsario.garsario.core.storage

import androidx.datastore.preferences.core.MutablePreferences

/** Сигнат.: (MutablePreferences) -> Unit — пишет импортированные legacy-значения. */
internal class ImportLegacyAction(
    private val textScale: Double?,
    private val weakNetMode: Boolean?,
    private val audioRoute: AudioRoutePref?,
    private val eventBadgeDays: Int?,
    private val statusesMuted: Boolean?,
    private val notifPromptAt: Long?,
) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        // Ключ пишется только если значение попадает в допустимый домен.
        textScale?.takeIf { it in LocalSettings.TEXT_SCALES }?.let {
            preferences[LocalSettings.KEY_TEXT_SCALE] = it
        }
        weakNetMode?.let { preferences[LocalSettings.KEY_WEAK_NET] = it }
        // Only the route's key property is stored, not the object itself.
        audioRoute?.let { preferences[LocalSettings.KEY_AUDIO_ROUTE] = it.key }
        // The range check is inclusive: 1 and 60 are written, while 0 or 61 are skipped and any
        // earlier stored value remains.
        eventBadgeDays?.takeIf { it in 1..60 }?.let {
            preferences[LocalSettings.KEY_EVENT_BADGE_DAYS] = it
        }
        statusesMuted?.let { preferences[LocalSettings.KEY_STATUSES_MUTED] = it }
        // The prompt time is copied as is, with no range check.
        notifPromptAt?.let { preferences[LocalSettings.KEY_NOTIF_PROMPT_AT] = it }
    }
}
