/*
 * Sanitises a contact name and phone list attached to a "file" kind, returning null when nothing
 * usable remains. cleanText strips control, format and lone surrogate code points, trims, and
 * truncates by user-perceived characters so clusters are never split.
 */
package ru.garsario.garsario.feature.chats.data

import java.text.BreakIterator
import java.util.Locale

public data class ContactMetadata110(
    val name: String,
    val phones: List<String>,
) {
    public companion object {
        public fun clean(kind: String, name: String?, phones: List<String>?): ContactMetadata110? {
            if (kind != "file") return null
            val cleanName = cleanText(name ?: "", 160)
            // Only the first eight raw entries are examined; distinct runs after cleaning, so "
            // 123" and "123" collapse into one.
            val values =
                (phones ?: emptyList())
                    .take(8)
                    .map { cleanText(it, 64) }
                    .filter { phone ->
                        // Keep only values containing at least one numeric character.
                        phone.isNotEmpty() &&
                            phone.codePoints().anyMatch { Character.getType(it) in setOf(9, 10, 11) }
                    }
                    .distinct()
            // A blank name alone is kept when at least one phone survives, and vice versa.
            if (cleanName.isEmpty() && values.isEmpty()) return null
            return ContactMetadata110(cleanName, values)
        }

        private fun cleanText(value: String, limit: Int): String {
            val safe =
                value
                    .codePoints()
                    .limit(512)
                    .filter {
                        !Character.isISOControl(it) &&
                            Character.getType(it) != Character.FORMAT.toInt() &&
                            it !in 0xD800..0xDFFF
                    }
                    .collect(
                        ::StringBuilder,
                        StringBuilder::appendCodePoint,
                        StringBuilder::append,
                    )
                    .toString()
                    .trim()
            // Truncate to at most `limit` user-perceived characters.
            val iterator = BreakIterator.getCharacterInstance(Locale.ROOT)
            iterator.setText(safe)
            var end = iterator.first()
            // For "abc" with limit 2, end moves to 1 then 2, giving "ab"; text with fewer clusters
            // than the limit reaches DONE and is returned whole.
            repeat(limit) {
                val next = iterator.next()
                if (next == BreakIterator.DONE) return safe
                end = next
            }
            return safe.substring(0, end)
        }
    }
}
