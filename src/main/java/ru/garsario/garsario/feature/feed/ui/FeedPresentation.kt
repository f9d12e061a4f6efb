/*
 * Formats feed values for Russian display: relative and full timestamps, abbreviated counts, and a
 * two-column split of photo indices. The time helpers take the zone explicitly and default to the
 * system zone, and relative time depends on the passed now.
 */
package ru.garsario.garsario.feature.feed.ui

import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

fun feedRelativeTime(
    at: Instant,
    now: Instant,
    zone: ZoneId = ZoneId.systemDefault(),
): String {
    // A timestamp later than now clamps to zero and so shows as "сейчас".
    val seconds = Duration.between(at, now).seconds.coerceAtLeast(0)
    return when {
        seconds < 60 -> "сейчас"
        seconds < 3_600 -> "${seconds / 60} мин"
        seconds < 86_400 -> "${seconds / 3_600} ч"
        else -> {
            // From one day on, the year is printed only when it differs from now's year in the
            // given zone.
            val formatter = DateTimeFormatter.ofPattern(
                if (at.atZone(zone).year == now.atZone(zone).year) "d MMM" else "d MMM yyyy",
                Locale.forLanguageTag("ru"),
            )
            formatter.format(at.atZone(zone))
        }
    }
}

fun feedFullTime(at: Instant, zone: ZoneId = ZoneId.systemDefault()): String =
    DateTimeFormatter
        .ofPattern("d MMMM yyyy, HH:mm", Locale.forLanguageTag("ru"))
        .format(at.atZone(zone))

fun feedCompactCount(count: Int): String {
    val safe = count.coerceAtLeast(0)
    if (safe < 1_000) return safe.toString()
    val divisor = if (safe < 1_000_000) 1_000 else 1_000_000
    val whole = safe / divisor
    // The decimal digit truncates rather than rounds: 1_550 gives 1 and 5, so "1,5 тыс.", and
    // 1_999_999 gives "1,9 млн".
    val decimal = (safe % divisor) * 10L / divisor
    val suffix = if (decimal == 0L) "" else ",$decimal"
    val unit = if (divisor == 1_000) "тыс." else "млн"
    return "$whole$suffix $unit"
}

/** Splits photo indices into two columns; at most the first four photos are placed. */
fun feedPhotoColumns(count: Int): List<List<Int>> {
    if (count <= 0) return emptyList()
    if (count == 1) return listOf(listOf(0))
    if (count == 2) return listOf(listOf(0), listOf(1))
    if (count == 3) return listOf(listOf(0), listOf(1, 2))
    // Indices alternate between the columns, so the grid rows read 0,1 then 2,3.
    return listOf(listOf(0, 2), listOf(1, 3))
}
