/*
 * Holds one unsent message parsed from the older app version, with its reply and forward details,
 * sender fields, the creation time both raw and as epoch milliseconds, two attachment lists and
 * the raw JSON it came from.
 */
package ru.garsario.garsario.core.storage.migration

/**
 * Результат разбора одного неотправленного сообщения старой версии.
 * [toString] скрывает текст сообщения, показывая только его длину.
 */
data class LegacyOutboxMessage(
    val clientId: String,
    val chatId: String,
    val status: String,
    val type: String,
    val text: String?,
    val replyToId: String?,
    val replyToText: String?,
    val replyToSender: String?,
    val replyToDeleted: Boolean,
    val forwardedFrom: String?,
    val senderId: String?,
    val senderName: String,
    val senderAvatar: String?,
    val createdAtRaw: String?,
    val createdAtEpochMs: Long?,
    val attachments: List<LegacyAttachment>,
    val missingLocalFiles: List<LegacyAttachment>,
    val rawJson: String,
) {
    /**
     * True when missingLocalFiles has at least one entry; an empty list gives false.
     */
    val hasMissingFiles: Boolean get() = missingLocalFiles.isNotEmpty()

    /**
     * Replaces the data-class default so the text shows only as its length ("hello" prints as <5
     * симв.>, null stays null); sender fields and rawJson are left out, and lists print as counts.
     */
    override fun toString(): String =
        "LegacyOutboxMessage(clientId=$clientId, chatId=$chatId, status=$status, type=$type, " +
            "text=${text?.let { "<${it.length} симв.>" }}, replyToId=$replyToId, " +
            "attachments=${attachments.size}, missingLocalFiles=${missingLocalFiles.size})"
}
