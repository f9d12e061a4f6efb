/*
 * Supplies the push transport with a strict registration-id check and a Retry-After parser.
 */
package ru.garsario.garsario.core.update

import java.time.Instant
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID

/**
 * A value passes only if it round-trips unchanged through UUID.toString, which requires lowercase
 * hyphenated form, and is version 4 with the RFC variant; parse errors give false.
 */
fun canonicalPushUuid077(value: String): Boolean =
    runCatching { UUID.fromString(value).let { it.toString() == value && it.version() == 4 && it.variant() == 2 } }
        .getOrDefault(false)

/**
 * Returns seconds: a missing or unparsable header gives 900, and a digit string is used as-is, or
 * Long.MAX_VALUE on overflow. An RFC 1123 GMT date gives its offset from now, floored at 0.
 */
fun pushRetryAfter077(value: String?, now: Instant): Long {
    if (value == null) return 900
    val trimmed = value.trim()
    if (trimmed.matches(Regex("[0-9]+"))) return trimmed.toLongOrNull() ?: Long.MAX_VALUE
    return runCatching {
        require(trimmed.matches(Regex("[A-Za-z]{3}, [0-9]{2} [A-Za-z]{3} [0-9]{4} [0-9]{2}:[0-9]{2}:[0-9]{2} GMT")))
        (ZonedDateTime.parse(trimmed, DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond() - now.epochSecond)
            .coerceAtLeast(0)
    }.getOrDefault(900)
}
