/*
 * Names each legacy value the migration tracks, for example in Result.unreadable.
 */
package ru.garsario.garsario.core.storage.migration

enum class LegacyField {
    ACCESS_TOKEN, REFRESH_TOKEN, USER_PROFILE, HAD_SESSION,
    TEXT_SCALE, WEAK_NET_MODE, AUDIO_ROUTE_PREF, EVENT_BADGE_DAYS,
    STATUSES_MUTED, NOTIF_PROMPT_AT, PENDING_OUTBOX,
}
