/*
 * Merges a server-confirmed voice message with its optimistic local copy. The server message comes
 * back unchanged unless chat, sender and attachment counts line up and each audio attachment's URL
 * matches the uploaded one. Matching audio attachments keep the local voice key and take missing
 * metadata from the upload, then from the optimistic row.
 */
package ru.garsario.garsario.feature.chats.data

internal fun reconcileSentVoice103(
    server: ChatMessage,
    local: ChatMessage?,
    uploaded: List<Attachment>?
): ChatMessage {
    // A non-local copy must carry the same id as the server message, while a local placeholder may
    // differ in id.
    if (local == null || local.chatId != server.chatId || local.senderId != server.senderId ||
        (!local.isLocal && local.id != server.id)
    ) return server

    // Without an upload list, only a non-local copy can supply the fallback attachments, taken
    // from its own list.
    val fallback = uploaded ?: if (local.isLocal) null else local.attachments
    // Attachments are paired by position, so all three lists must be the same length; for example,
    // two local attachments against three from the server leave the message untouched.
    if (fallback == null || fallback.size != local.attachments.size ||
        fallback.size != server.attachments.size
    ) return server

    val reconciled = server.attachments.mapIndexed { index, authoritative ->
        val fallbackAttachment = fallback[index]
        val optimistic = local.attachments[index]
        // Any non-audio kind, a blank or local server URL, or a URL change keeps the server
        // attachment unchanged.
        if (authoritative.kind != "audio" || fallbackAttachment.kind != "audio" ||
            optimistic.kind != "audio" || authoritative.url.isBlank() || authoritative.isLocal ||
            authoritative.url != fallbackAttachment.url
        ) return@mapIndexed authoritative

        authoritative.copy(
            // Keep the local voice key of the optimistic row.
            localVoiceKey103 = optimistic.localVoiceKey103,
            // Server values win; the uploaded and then the optimistic attachment
            // fill in fields the server left missing.
            durationMs = authoritative.durationMs?.takeIf { it > 0L }
                ?: fallbackAttachment.durationMs
                ?: optimistic.durationMs,
            waveform = authoritative.waveform?.takeIf { it.isNotEmpty() }
                ?: fallbackAttachment.waveform
                ?: optimistic.waveform,
            mime = authoritative.mime ?: fallbackAttachment.mime ?: optimistic.mime,
            name = authoritative.name ?: fallbackAttachment.name ?: optimistic.name,
            size = authoritative.size ?: fallbackAttachment.size ?: optimistic.size
        )
    }
    return server.copy(attachments = reconciled)
}
