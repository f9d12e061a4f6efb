/*
 * Detects GIFs and built-in stickers among image attachments, and expressionPreview116 drops
 * thumbUrl from both.
 */
package ru.garsario.garsario.feature.chats.ui.media.view

import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.feature.chats.ui.media.attach.BuiltinSticker116

/**
 * Mime parameters after ';' are ignored and matching ignores case, so "IMAGE/GIF; x=1" or a ".Gif"
 * name both count.
 */
fun isGifAttachment116(att: Attachment): Boolean = att.kind == "image" &&
    (att.mime?.substringBefore(';')?.trim().equals("image/gif", true) ||
        att.name?.endsWith(".gif", true) == true)

/**
 * A missing mime still qualifies, and the sticker is found only by exact file name.
 */
fun builtinSticker116(att: Attachment): BuiltinSticker116? =
    if (att.kind == "image" && (att.mime == null || att.mime.substringBefore(';').trim()
            .equals("image/png", true))
    ) {
        BuiltinSticker116.entries.firstOrNull { it.fileName == att.name }
    } else {
        null
    }

/**
 * Any text, reply or forward makes the message an ordinary one.
 */
fun isStandaloneSticker116(message: ChatMessage): Boolean =
    message.attachments.size == 1 && message.text.isNullOrBlank() && message.replyToId == null &&
        message.forwardedFrom.isNullOrBlank() && builtinSticker116(message.attachments.single()) != null

fun expressionPreview116(att: Attachment): Attachment =
    if (isGifAttachment116(att) || builtinSticker116(att) != null) att.copy(thumbUrl = null) else att
