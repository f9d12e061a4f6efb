package ru.garsario.garsario.feature.chats.ui.chat

/**
 * Проверка, что сообщение состоит только из эмодзи. Пробелы, соединители, селекторы вариантов,
 * модификаторы тона кожи 🏻–🏿 и теговые символы пропускаются и в счёт эмодзи не идут.
 */
internal object EmojiOnly {
    fun test(text: String): Boolean {
        val s = text.trim()
        if (s.isEmpty()) return false
        var emoji = 0
        var i = 0
        while (i < s.length) {
            val cp = s.codePointAt(i)
            // Advancing by charCount reads a surrogate pair as one code point, so emoji above
            // U+FFFF are seen whole.
            i += Character.charCount(cp)
            if (Character.isWhitespace(cp) || cp == 0x200D || cp == 0xFE0F || cp == 0xFE0E
                || cp == 0x20E3 || cp in 0x1F3FB..0x1F3FF || cp in 0xE0020..0xE007F
            ) continue
            // Any other code point, such as a letter or digit, rejects the whole text at once.
            if (isEmoji(cp)) emoji++ else return false
        }
        // Text made only of modifiers, joiners or tags has no counted emoji and returns false.
        return emoji > 0
    }

    private fun isEmoji(cp: Int) = when (cp) {
        in 0x1F000..0x1FAFF -> true
        in 0x2600..0x27BF -> true
        in 0x2300..0x23FF -> true
        in 0x2B00..0x2BFF -> true
        in 0x2190..0x21FF -> true
        0xA9, 0xAE, 0x2122, 0x3030, 0x303D, 0x3297, 0x3299, 0x203C, 0x2049 -> true
        else -> false
    }
}
