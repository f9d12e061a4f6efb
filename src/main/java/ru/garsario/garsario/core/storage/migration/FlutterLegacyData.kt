/*
 * Holds the values recovered from an older storage format, with the fields that could not be read
 * kept in a separate set. Its text form shows the three token and profile fields only as null or
 * present.
 */
package ru.garsario.garsario.core.storage.migration

// секреты скрыты через mark()
data class FlutterLegacyData(
    val accessToken: String?,
    val refreshToken: String?,
    val userProfileJson: String?,
    val hadSession: Boolean?,
    val textScale: Double?,
    val weakNetMode: Boolean?,
    val audioRoutePref: String?,
    val eventBadgeDays: Int?,
    val statusesMuted: Boolean?,
    val notifPromptAtMs: Long?,
    val pendingOutbox: List<LegacyOutboxMessage>,
    // поля, которые не удалось прочитать из старого хранилища
    val unreadable: Set<LegacyField>,
) {
    /**
     * Every non-null value maps to the same marker, whatever its content or length, so neither is
     * revealed.
     */
    private fun mark(secret: String?): String = if (secret == null) "null" else "<есть>"

    /**
     * Replaces the data-class default, which would print every property in full; the outbox is
     * reduced to its element count.
     */
    override fun toString(): String =
        "FlutterLegacyData(accessToken=${mark(accessToken)}, refreshToken=${mark(refreshToken)}, " +
            "userProfileJson=${mark(userProfileJson)}, hadSession=$hadSession, textScale=$textScale, " +
            "weakNetMode=$weakNetMode, audioRoutePref=$audioRoutePref, eventBadgeDays=$eventBadgeDays, " +
            "statusesMuted=$statusesMuted, notifPromptAtMs=$notifPromptAtMs, " +
            "pendingOutbox=${pendingOutbox.size} шт., unreadable=$unreadable)"
}
