/*
 * Fetches one message for a chat, authorised by a bearer token captured beforehand.
 */
package ru.garsario.garsario.core.push

interface PushTargetTransport076 {
    suspend fun get(
        chatId: String,
        messageId: String,
        capturedBearer: String,
    ): PushTargetReply076
}
