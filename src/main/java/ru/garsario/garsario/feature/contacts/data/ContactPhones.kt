package ru.garsario.garsario.feature.contacts.data

import ru.garsario.garsario.core.util.DartCompat

/**
 * Нормализация номеров телефонов перед отправкой на сервер: все форматы
 * приводятся к одному виду, так что `8 (999) 123-45-67` и `+7 999 123 45 67`
 * совпадают.
 */
object ContactPhones {
    /** Тире разных мастей, которыми пишут номера. */
    private const val DASHES = "‐‑‒–—―−"

    /** Лимит номеров в одном запросе к серверу. */
    const val SERVER_LIMIT = 2000

    /**
     * Убрать из номера форматирование и заменить ведущую `8` на `+7`;
     * `null`, если номер пуст.
     */
    fun normalize(raw: String): String? {
        val phone = DartCompat.trim(raw)
        if (phone.isEmpty()) return null

        // Пробелы, скобки, точки и тире убираем, а не отбраковываем: так
        // `8 (999) 123-45-67` и `+7 999 123 45 67` сходятся в один номер.
        val kept = buildString(phone.length) {
            for (char in phone) {
                // Letters, digits and "+" are kept; only whitespace, brackets, dots and the listed
                // dashes are dropped.
                if (!char.isFormatting()) append(char)
            }
        }
        // A string made only of formatting, such as "(-)", is treated as no number.
        if (kept.isEmpty()) return null

        // `8…` — домашний формат: заменяем код страны на `+7`. Остальное оставляем
        // как есть.
        return when {
            // The first character of phone is "8", which is not formatting, so it is also the
            // first character of kept. "8 (999) 123-45-67" gives "+79991234567".
            phone.startsWith('8') -> "+7" + kept.substring(1)
            else -> kept
        }
    }

    /**
     * Готовый список для бэкенда: каждый номер — единожды, в том порядке, в каком
     * он попался.
     */
    fun prepare(raw: Iterable<String>): List<String> = raw.asSequence()
        .mapNotNull { normalize(it) }
        .toCollection(LinkedHashSet())
        .toList()

    /**
     * Разбить готовый список на части по [size] номеров (по умолчанию [SERVER_LIMIT]).
     */
    fun chunks(phones: List<String>, size: Int = SERVER_LIMIT): List<List<String>> =
        if (phones.isEmpty()) emptyList() else phones.chunked(size)

    private fun Char.isFormatting(): Boolean =
        isWhitespace() || this == '-' || this == '(' || this == ')' || this == '.' ||
            this in DASHES
}
