/*
 * Finds an already cached contact file for an attachment, under a folder named from a hash of its
 * resolved URL and a sanitized display name.
 */
package ru.garsario.garsario.feature.chats.ui.media.view

import java.io.File
import java.security.MessageDigest
import ru.garsario.garsario.core.config.AppConfig
import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.ui.media.MediaRules

internal fun contactCacheHash103(value: String): String =
    MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
        .joinToString("") { "%02x".format(it) }

internal fun cachedContactFile103(root: File?, att: Attachment): File? {
    if (root == null) return null
    val url = AppConfig.mediaUrl(att.url) ?: return null
    // Path separators and control characters become "_", leading dots are dropped, an empty name
    // falls back to "file", and the result is capped at 120 chars.
    val name = (MediaRules.displayName(att.name) ?: url.substringAfterLast('/'))
        .replace(Regex("[\\\\/:*?\"<>|\\u0000-\\u001f]"), "_")
        .trim()
        .trimStart('.')
        .ifEmpty { "file" }
        .take(120)
    val key = MessageDigest.getInstance("SHA-1").digest(url.toByteArray()).joinToString("") {
        "%02x".format(it)
    }.take(16)
    val file = File(File(root, key), name)
    // Accepts only files of 1 to 16,384 bytes, and the size must match att.size when that is
    // known.
    return file.takeIf {
        it.isFile && it.length() in 1..16_384L && (att.size == null || att.size == it.length())
    }
}
