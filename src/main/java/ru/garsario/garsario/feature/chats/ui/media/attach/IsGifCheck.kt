package ru.garsario.garsario.feature.chats.ui.media.attach

import java.io.InputStream

import ru.garsario.garsario.feature.chats.ui.media.MediaRules

/**
 * Magic-byte sniff: does this source start with a GIF signature.
 * Any failure to open or read counts as "not a GIF".
 */
internal class IsGifCheck(private val open: () -> InputStream?) {
    suspend fun check(): Boolean = try {
        open()?.use { input ->
            val head = ByteArray(6)
            // Fewer than 4 bytes read, including -1 at end of stream, counts as not a GIF before
            // any signature matching.
            input.read(head) >= 4 && MediaRules.isGif(head)
        } ?: false
    } catch (e: Exception) {
        false
    }
}
