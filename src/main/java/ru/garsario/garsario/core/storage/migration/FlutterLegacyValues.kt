package ru.garsario.garsario.core.storage.migration

/**
 * Проверка прочитанных legacy-значений перед переносом: допустимое значение
 * возвращается как есть, всё прочее — `null`.
 */
internal object FlutterLegacyValues {
    val TEXT_SCALES = listOf(0.9, 1.0, 1.15, 1.3, 1.5)
    val AUDIO_ROUTES = listOf("auto", "receiver", "speaker", "bluetooth")

    /** Масштаб текста — только значение из [TEXT_SCALES]. */
    fun textScale(raw: String?): Double? =
        raw?.trim()?.toDoubleOrNull()?.takeIf { it in TEXT_SCALES }

    /**
     * Only the exact strings "1" and "0" count; there is no trimming, so " 1" or "true" give null.
     */
    fun weakNetMode(raw: String?): Boolean? = when (raw) {
        "1" -> true
        "0" -> false
        else -> null
    }

    /** Маршрут звука — только значение из [AUDIO_ROUTES]. */
    fun audioRoutePref(raw: String?): String? = raw?.takeIf { it in AUDIO_ROUTES }

    /**
     * The input is trimmed and must be an integer from 1 to 60 inclusive; "0", "61" or "abc" give
     * null.
     */
    fun eventBadgeDays(raw: String?): Int? =
        raw?.trim()?.toIntOrNull()?.takeIf { it in 1..60 }
}
