package ru.garsario.garsario.feature.share

import ru.garsario.garsario.feature.chats.ui.media.OutgoingMedia

/** Раскладка отправки по сообщениям. */
object SharePlan {
    /**
     * Подпись и присланный текст идут одним текстом: при вложениях — подписью к ним (одним
     * сообщением), без вложений — отдельным текстовым сообщением. Пустое — не отправляется.
     */
    fun layout(prepared: List<PreparedItem>, caption: String, previewText: String?): List<OutgoingMedia> {
        val text = listOfNotNull(caption.trim(), previewText?.trim())
            .filter { it.isNotEmpty() }
            .joinToString("\n\n")
            .ifEmpty { null }
        return when {
            prepared.isNotEmpty() -> listOf(OutgoingMedia(prepared, text))
            text != null -> listOf(OutgoingMedia(emptyList(), text))
            else -> emptyList()
        }
    }
}
