package ru.garsario.garsario.core.util

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/**
 * Человекочитаемые даты для чата: стампы списка, разделители дней, разбор и сериализация
 * серверных дат. Сравнения дней идут по локальным датам в заданном поясе.
 */
object HumanDate {

    /** DateFormat('HH:mm') */
    private val HH_MM = RuDateFormat("HH:mm")
    /** DateFormat('d MMM') */
    private val D_MMM = RuDateFormat("d MMM")
    /** DateFormat('dd.MM.yyyy') */
    private val DD_MM_YYYY = RuDateFormat("dd.MM.yyyy")
    /** DateFormat('d MMMM') */
    private val D_MMMM = RuDateFormat("d MMMM")
    /** DateFormat('d MMMM yyyy') */
    private val D_MMMM_YYYY = RuDateFormat("d MMMM yyyy")

    /**
     * Only counts 2 to 5 get words; larger counts fall through to a date.
     */
    private val DAYS_AGO_WORDS = mapOf(
        2 to "Два дня назад",
        3 to "Три дня назад",
        4 to "Четыре дня назад",
        5 to "Пять дней назад",
    )

    // -- парс серверных дат ------------------------------------------------------------------

    /**
     * Разбирает серверную дату: Instant/OffsetDateTime/ZonedDateTime/LocalDateTime, JSON-примитив
     * или строку ISO 8601. Строка без смещения трактуется как локальное время в [zone].
     * null — если значение пустое, не разобрано или вне диапазона Dart.
     */
    fun parseServerDate(o: Any?, zone: ZoneId = ZoneId.systemDefault()): Instant? {
        // JsonNull counts as missing rather than being parsed as text.
        if (o == null || o == JsonNull) return null
        if (o is Instant) return o
        if (o is OffsetDateTime) return o.toInstant()
        if (o is ZonedDateTime) return o.toInstant()
        if (o is LocalDateTime) return o.atZone(zone).toInstant()
        val raw = when (o) {
            is JsonPrimitive -> o.content
            else -> o.toString()
        }
        // The string is not trimmed, so surrounding spaces make the parse fail.
        if (raw.isEmpty()) return null
        return DartCompat.tryParseDateTime(raw)?.toInstant(zone)
    }

    /** [parseServerDate] либо [fallback], если разобрать не удалось. */
    fun parseServerDateOr(o: Any?, fallback: Instant, zone: ZoneId = ZoneId.systemDefault()): Instant =
        parseServerDate(o, zone) ?: fallback

    // -- стампы чата --------------------------------------------------------------------------

    /** Стамп в списке чатов: время для сегодня, «Вчера», «N дней назад», иначе дата. */
    fun chatListStamp(at: Instant, now: Instant = Instant.now(), zone: ZoneId = ZoneId.systemDefault()): String {
        val local = LocalDateTime.ofInstant(at, zone)
        val days = daysAgo(local.toLocalDate(), now, zone)
        // Zero or negative covers both today and future dates, and both are shown as a time.
        if (days <= 0) return HH_MM.format(local)
        if (days == 1) return "Вчера"
        DAYS_AGO_WORDS[days]?.let { return it }
        val year = now.atZone(zone).year
        // The year is compared with the current year in the same zone.
        return if (local.year == year) D_MMM.format(local) else DD_MM_YYYY.format(local)
    }

    /** Подпись разделителя дней в переписке, с заглавной буквы. */
    fun daySeparatorLabel(at: Instant, now: Instant = Instant.now(), zone: ZoneId = ZoneId.systemDefault()): String {
        val local = LocalDateTime.ofInstant(at, zone)
        val days = daysAgo(local.toLocalDate(), now, zone)
        return when {
            days <= 0 -> "Сегодня"
            days == 1 -> "Вчера"
            else -> DAYS_AGO_WORDS[days] ?: run {
                val day = if (local.year == now.atZone(zone).year) D_MMMM.format(local) else D_MMMM_YYYY.format(local)
                // Locale.ROOT makes the capitalisation independent of the device locale.
                day.replaceFirstChar { it.uppercase(Locale.ROOT) }
            }
        }
    }

    /** Совпадают ли локальные даты двух моментов. */
    fun sameDay(a: Instant, b: Instant, zone: ZoneId = ZoneId.systemDefault()): Boolean =
        a.atZone(zone).toLocalDate() == b.atZone(zone).toLocalDate()

    /** Ключ локального дня в виде числа yyyyMMdd. */
    fun dayKey(at: Instant, zone: ZoneId = ZoneId.systemDefault()): Int {
        val l = at.atZone(zone)
        // Keys increase in calendar order for years 0 and above; month 3, day 7 ends in 0307.
        return l.year * 10000 + l.monthValue * 100 + l.dayOfMonth
    }

    /** Число дней от сегодняшней локальной даты до даты [at] (отрицательное — в прошлом). */
    fun daysFromToday(at: Instant, now: Instant = Instant.now(), zone: ZoneId = ZoneId.systemDefault()): Int {
        val from = now.atZone(zone).toLocalDate()
        val to = at.atZone(zone).toLocalDate()
        // The result is positive for future days, the opposite sign of daysAgo.
        return clampToInt(ChronoUnit.DAYS.between(from, to))
    }

    private fun daysAgo(date: LocalDate, now: Instant, zone: ZoneId): Int {
        val today = now.atZone(zone).toLocalDate()
        // The result is positive for past days.
        return clampToInt(ChronoUnit.DAYS.between(date, today))
    }

    /**
     * DAYS.between returns a Long, and distant instants can exceed the Int range of days.
     */
    private fun clampToInt(v: Long): Int =
        if (v > Int.MAX_VALUE) Int.MAX_VALUE else if (v < Int.MIN_VALUE) Int.MIN_VALUE else v.toInt()

    // -- серверный ISO 8601 -------------------------------------------------------------------

    /** Момент в формате ISO 8601 UTC с суффиксом 'Z'. */
    fun toServerIso(at: Instant): String = DartCompat.toIso8601Utc(at)

    /** Локальные поля в [zone] -> ISO 8601 UTC. */
    fun toServerIso(local: LocalDateTime, zone: ZoneId = ZoneId.systemDefault()): String =
        toServerIso(local.atZone(zone).toInstant())
}
