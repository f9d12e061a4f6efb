package ru.garsario.garsario.feature.chats.ui.list

import androidx.compose.runtime.Immutable

/** Содержимое строки превью чата: [чей/кто] → [галочки] → [иконка] → [текст].
 * [accent] и [alert] — признаки выделения строки. */
@Immutable
data class ChatPreview(
    val prefix: String? = null,
    val ticks: LastTicks? = null,
    val icon: PreviewIcon? = null,
    val accent: Boolean = false,
    val alert: Boolean = false,
    val text: String,
) {
    /** Строка для чтения вслух: «чей → статус → медиа → текст». */
    val spoken: String
        get() {
            // Trailing spaces and colons are trimmed so the ". " joiner doesn't follow a colon:
            // "Вы: " becomes "Вы".
            val p = prefix?.trimEnd(' ', ':')
            val t = ticks?.spoken
            // The icon word is skipped when the text already starts with it, so it isn't spoken
            // twice.
            val i = icon?.let { iconWord(it) }?.takeUnless { text.startsWith(it) }
            return listOfNotNull(p, t, i, text).joinToString(". ")
        }
}
