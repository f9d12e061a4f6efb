package ru.garsario.garsario.feature.chats.data

/** A message's locally-tracked send state. A missing or unknown key maps to [Sent]. */
enum class SendStatus(val key: String) {
    Sent("sent"), Sending("sending"), Failed("failed");

    /**
     * Null or unknown keys fall back to Sent instead of throwing.
     */
    companion object { fun fromKey(k: String?): SendStatus = entries.firstOrNull { it.key == k } ?: Sent }
}
