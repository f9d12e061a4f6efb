/*
 * Serializable push notification payload whose key identifies the task and whose string form hides
 * its contents.
 */
package ru.garsario.garsario.core.push

import kotlinx.serialization.Serializable

@Serializable
data class PushTask128(
    val actor: String,
    val generation: String,
    val chatId: String,
    val messageId: String?,
    val title: String,
    val body: String,
    val createdAt: Long,
    val senderId: String? = null,
    val senderName: String? = null,
    val senderAvatarUrl: String? = null,
    val chatAvatarUrl: String? = null,
    val inlineMessage128: String? = null,
    val inlineChat128: String? = null,
    val inlineBinding128: String? = null,
) {
    /**
     * Uses createdAt when messageId is null, so tasks without a message id in one chat differ only
     * by timestamp.
     */
    val key: String get() = pushHash128("$actor|$generation|$chatId|${messageId ?: createdAt}")
    /**
     * Overrides the generated data class toString, so logging never prints title, body or other
     * fields.
     */
    override fun toString(): String = "PushTask128(redacted)"
}
