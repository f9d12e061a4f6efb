/*
 * Classifies a push data map: only type "message" yields a plan. A non-blank receipt gives Receipt
 * with optional chat and message IDs; otherwise a non-blank chatId gives ByChat, and anything else
 * gives null. Blank values count as absent.
 */
package ru.garsario.garsario.core.push

sealed interface DeliveryPlan {
    data class Receipt(val receipt: String, val chatId: String?, val messageId: String?) : DeliveryPlan
    data class ByChat(val chatId: String, val messageId: String?) : DeliveryPlan

    companion object {
        fun of(data: Map<String, String>): DeliveryPlan? {
            if (data["type"] != "message") return null
            val chatId = data["chatId"]?.ifBlank { null }
            val messageId = data["messageId"]?.ifBlank { null }
            data["receipt"]?.ifBlank { null }?.let { return Receipt(it, chatId, messageId) }
            if (chatId != null) return ByChat(chatId, messageId)
            return null
        }
    }
}
