package ru.garsario.garsario.core.util

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset

/**
 * Результат разбора в духе Dart DateTime.parse().
 *
 * @property fields календарные поля после нормализации (UTC-поля, если в строке было смещение,
 *                  иначе локальные поля до проекции в часовой пояс).
 * @property isUtc true, если в строке было указано смещение (Z или ±HH[:MM]).
 */
class DartDateTime(val fields: LocalDateTime, val isUtc: Boolean) {

    // Поля со смещением уже в UTC, иначе трактуются как локальные в [zone];
    // результат вне диапазона Dart даёт null.
    fun toInstant(zone: ZoneId): Instant? {
        // Local times that fall in a gap or overlap are resolved by ZonedDateTime rules.
        val instant = if (isUtc) fields.toInstant(ZoneOffset.UTC) else fields.atZone(zone).toInstant()
        // This check is needed because the parser allowed local fields one day past the range.
        if (!DartCompat.inDartRange(instant)) return null
        return instant
    }
}
