/*
 * Turns instants, local dates, durations, byte counts and ratios into short Russian display
 * strings for chats, polls, events, calls, statuses and files. The date patterns are built once as
 * fields of the object and shared by the methods. Methods taking an Instant render it in the given
 * zone, which defaults to the system zone. Two-digit padding, fixed decimals and rounding go
 * through DartCompat, plural word forms through RuPlural, and the status posting stamp through
 * HumanDate.
 */
package ru.garsario.garsario.core.util

import java.time.DayOfWeek
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.YearMonth
import java.time.ZoneId

object RuFormats {
    /**
     * The pattern instances are created once and reused on every call.
     */
    private val HH_MM: RuDateFormat = RuDateFormat("HH:mm")
    private val D_MMM_HH_MM: RuDateFormat = RuDateFormat("d MMM, HH:mm")
    private val DD_MMM_HH_MM: RuDateFormat = RuDateFormat("dd MMM, HH:mm")
    private val D_MMM_YYYY_HH_MM: RuDateFormat = RuDateFormat("d MMM yyyy, HH:mm")
    private val D_MMMM_HH_MM: RuDateFormat = RuDateFormat("d MMMM, HH:mm")
    private val D_MMMM_YYYY_HH_MM: RuDateFormat = RuDateFormat("d MMMM yyyy, HH:mm")
    private val DD_MMMM_YYYY_HH_MM: RuDateFormat = RuDateFormat("dd MMMM yyyy, HH:mm")
    private val D_MMMM_EEEE: RuDateFormat = RuDateFormat("d MMMM, EEEE")
    private val D_MMMM_YYYY_EEEE_HH_MM: RuDateFormat = RuDateFormat("d MMMM yyyy, EEEE, HH:mm")
    private val DD_MM_YYYY_HH_MM: RuDateFormat = RuDateFormat("dd.MM.yyyy HH:mm")
    private val DD: RuDateFormat = RuDateFormat("dd")
    private val SKELETON_MMM: RuDateFormat = RuDateFormat("LLL")
    /**
     * The quoted part of this pattern is a literal suffix that follows the year.
     */
    private val SKELETON_Y_MMMM: RuDateFormat = RuDateFormat("LLLL y\u202f'\u0433'.")

    fun messageTime(at: Instant, zone: ZoneId = ZoneId.systemDefault()): String = HH_MM.format(at, zone)
    fun announcementTime(at: Instant, zone: ZoneId = ZoneId.systemDefault()): String = D_MMM_HH_MM.format(at, zone)

    fun pollListDeadline(closesAt: Instant, zone: ZoneId = ZoneId.systemDefault()): String =
        "до ${D_MMM_HH_MM.format(closesAt, zone)}"

    fun pollDetailsCreated(createdAt: Instant, zone: ZoneId = ZoneId.systemDefault()): String =
        "создано ${D_MMM_YYYY_HH_MM.format(createdAt, zone)}"

    fun pollDetailsDeadline(closesAt: Instant, zone: ZoneId = ZoneId.systemDefault()): String =
        "срок ${D_MMM_YYYY_HH_MM.format(closesAt, zone)}"

    fun pollVoteTime(at: Instant, zone: ZoneId = ZoneId.systemDefault()): String = D_MMMM_YYYY_HH_MM.format(at, zone)

    /**
     * A null time means no deadline and gets a fixed label; a set time is formatted as given, with
     * no zone.
     */
    fun pollDeadlinePickerLabel(time: LocalDateTime?): String {
        if (time == null) return "Без срока"
        return D_MMMM_HH_MM.format(time)
    }
    fun feedPostTime(at: Instant, zone: ZoneId = ZoneId.systemDefault()): String = DD_MMM_HH_MM.format(at, zone)
    fun feedCommentTime(at: Instant, zone: ZoneId = ZoneId.systemDefault()): String = DD_MMM_HH_MM.format(at, zone)
    fun sessionCreated(at: Instant, zone: ZoneId = ZoneId.systemDefault()): String = DD_MM_YYYY_HH_MM.format(at, zone)

    fun eventCardDay(startsAt: Instant, zone: ZoneId = ZoneId.systemDefault()): String = DD.format(startsAt, zone)
    fun eventCardMonth(startsAt: Instant, zone: ZoneId = ZoneId.systemDefault()): String = SKELETON_MMM.format(startsAt, zone)
    fun eventCardTime(startsAt: Instant, zone: ZoneId = ZoneId.systemDefault()): String = HH_MM.format(startsAt, zone)

    /**
     * A count of zero or below shows the bare title, so 3 gives "<title> · 3" and 0 gives
     * "<title>".
     */
    fun calendarSelectedDayTitle(day: LocalDate, countOnThisDay: Int): String {
        val head = D_MMMM_EEEE.format(day)
        return if (countOnThisDay > 0) "$head \u00b7 $countOnThisDay" else head
    }

    /**
     * The pattern needs only month and year, so the first day stands in for the month.
     */
    fun calendarMonthTitle(month: YearMonth): String = SKELETON_Y_MMMM.format(month.atDay(1))

    /**
     * DayOfWeek.value runs from 1 for Monday to 7 for Sunday; taking it modulo 7 maps Sunday to 0,
     * so the table is indexed Sunday first and needs seven entries.
     */
    fun calendarWeekdayShort(day: DayOfWeek): String =
        RuDateSymbols.SHORT_WEEKDAYS[day.value % 7]

    fun eventDetailsStart(startsAt: Instant, zone: ZoneId = ZoneId.systemDefault()): String =
        D_MMMM_YYYY_EEEE_HH_MM.format(startsAt, zone)

    fun eventDetailsEnd(endsAt: Instant, zone: ZoneId = ZoneId.systemDefault()): String =
        "до ${D_MMM_YYYY_HH_MM.format(endsAt, zone)}"

    fun eventDetailsCreated(createdAt: Instant, zone: ZoneId = ZoneId.systemDefault()): String =
        "Создано: ${D_MMM_YYYY_HH_MM.format(createdAt, zone)}"

    fun eventArchiveStart(startsAt: Instant, zone: ZoneId = ZoneId.systemDefault()): String =
        D_MMM_YYYY_HH_MM.format(startsAt, zone)

    fun eventCreateStart(start: LocalDateTime): String = DD_MMMM_YYYY_HH_MM.format(start)

    /**
     * Builds hours, minutes, seconds and milliseconds of the local time and drops the date; nano /
     * 1_000_000 truncates, so 123_987_000 ns shows as 123.
     */
    fun callLogLineTime(
        at: Instant = Instant.now(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): String {
        val t = LocalDateTime.ofInstant(at, zone)
        val h = DartCompat.twoDigits(t.hour)
        val m = DartCompat.twoDigits(t.minute)
        val s = DartCompat.twoDigits(t.second)
        val ms = DartCompat.threeDigits(t.nano / 1_000_000)
        return "$h:$m:$s.$ms"
    }

    /**
     * Null or non-positive input shows "0:00"; partial seconds are dropped and minutes are not
     * capped, so 3_725_000 ms gives 3725 s and "62:05".
     */
    fun voiceDuration(ms: Long?): String {
        if (ms == null || ms <= 0) return "0:00"
        val full = ms / 1000L
        val m = full / 60L
        val s = full % 60L
        return "$m:${DartCompat.twoDigits(s)}"
    }

    /**
     * Uses three tiers: under a minute, under an hour, then hours with padded minutes, where
     * leftover seconds are dropped; 3725 s gives m = 62, h = 1, rm = 2, so "1 ч 02 мин".
     */
    fun callLogDuration(sec: Int): String {
        if (sec < 60) return "$sec сек"
        val m = sec / 60
        val r = sec % 60
        if (m < 60) {
            return if (r == 0) "$m мин" else "$m мин $r сек"
        }
        val h = m / 60
        val rm = m % 60
        return if (rm == 0) "$h ч" else "$h ч ${DartCompat.twoDigits(rm)} мин"
    }

    /**
     * The result starts with its own separator so callers can append it directly; missed or
     * zero-length calls add nothing, and 125 s gives " · 2:05".
     */
    fun callInChatDurationSuffix(durationSec: Int, missed: Boolean): String {
        if (missed || durationSec <= 0) return ""
        val m = durationSec / 60
        val s = durationSec % 60
        return " \u00b7 $m:${DartCompat.twoDigits(s)}"
    }

    /**
     * Hours appear only once at least one has passed and are not padded; 3_725_000 ms gives
     * "1:02:05", and 65_000 ms gives "01:05".
     */
    fun callTimer(elapsed: Duration): String {
        val ms = elapsed.toMillis()
        val h = ms / 3_600_000L
        val m = DartCompat.twoDigits((ms / 60_000L) % 60L)
        val s = DartCompat.twoDigits((ms / 1000L) % 60L)
        return if (h > 0) "$h:$m:$s" else "$m:$s"
    }

    /**
     * With no posting time the result is null, and a non-positive TTL shows only the posting
     * stamp. Otherwise the time left is posted + ttl − now: posted at 10:00 with 24 h and now at
     * 22:30 leaves 11 h 30 min, which toHours truncates to 11.
     */
    fun statusLifeLabel(
        postedAt: Instant?,
        ttlHours: Int,
        now: Instant = Instant.now(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): String? {
        if (postedAt == null) return null
        val posted = HumanDate.chatListStamp(postedAt, now, zone)
        val base = "Выложено: $posted"
        if (ttlHours <= 0) return base
        val remaining = Duration.between(now, postedAt.plus(Duration.ofHours(ttlHours.toLong())))
        if (remaining.isNegative || remaining.isZero) {
            return "$base · вот-вот исчезнет"
        }
        val hours = remaining.toHours()
        val timeLeft = if (hours >= 1) {
            RuPlural.statusHoursLeft.count(hours.toInt())
        } else {
            // Below one hour, minutes are truncated but kept at least 1, so 30 s left still reads
            // as one minute.
            val minutes = remaining.toMinutes().toInt().coerceAtLeast(1)
            RuPlural.statusMinutesLeft.count(minutes)
        }
        return "$base · исчезнет через $timeLeft"
    }

    fun statusPhotoHint(photoSecondsSetting: Int): String {
        // A zero or negative setting falls back to 5 seconds.
        val seconds = photoSecondsSetting.takeIf { it > 0 } ?: 5
        return "Покажется ${RuPlural.photoSecondsHint.count(seconds)}"
    }

    fun recordSecondsLeft(maxDuration: Duration, elapsedMs: Long): String {
        // Rounds up so a partial second counts as a whole one: a 30_000 ms limit with 12_400 ms
        // elapsed gives 17.6, shown as 18. Past the limit the value reaches zero and then goes
        // negative, for example −1.5 becomes −1.
        val leftSec = Math.ceil((maxDuration.toMillis() - elapsedMs) / 1000.0).toLong()
        return "$leftSec с"
    }

    /**
     * Keys are hours. linkedMapOf keeps insertion order, so iteration lists the options as
     * written, with 0 (no expiry) last.
     */
    val statusTtlOptions: Map<Int, String> = linkedMapOf(
        6 to "6 часов",
        12 to "12 часов",
        24 to "Сутки",
        48 to "2 дня",
        72 to "3 дня",
        168 to "Неделя",
        0 to "Не исчезают",
    )

    /**
     * Hour values that are not in the option map fall back to a plain "<hours> ч".
     */
    fun statusTtlLabel(hours: Int): String = statusTtlOptions[hours] ?: "$hours ч"

    /**
     * Null or non-positive sizes give an empty string. The loop divides by 1024 until the value is
     * under 1024 or the unit is gigabytes, so 1_536 gives 1.5 КБ, 500 gives 500 Б, and huge sizes
     * stay in ГБ.
     */
    fun fileSize(bytes: Long?): String {
        if (bytes == null || bytes <= 0) return ""
        val units = listOf("Б", "КБ", "МБ", "ГБ")
        var value = bytes.toDouble()
        var unit = 0
        while (value >= 1024 && unit < units.lastIndex) {
            value /= 1024.0
            unit++
        }
        // One decimal is kept only for kilobytes and up when the value is below 10; everything
        // else gets no decimals.
        val decimals = if (unit > 0 && value < 10) 1 else 0
        return "${DartCompat.toStringAsFixed(value, decimals)} ${units[unit]}"
    }

    fun approxMegabytes(bytes: Long): String =
        DartCompat.toStringAsFixed(bytes / 1024.0 / 1024.0, 0)

    fun megabytesOneDecimal(bytes: Long): String =
        DartCompat.toStringAsFixed(bytes / 1024.0 / 1024.0, 1)

    /**
     * Integer division truncates, so 1.9 MiB reports as 1.
     */
    fun wholeMegabytes(bytes: Long): Long = bytes / (1024L * 1024L)

    /**
     * A zero or negative total shows 0% to avoid dividing by zero; 1 of 3 gives 33.33, rounded to
     * 33%.
     */
    fun votePercent(count: Int, total: Int): String {
        val ratio = if (total > 0) count.toDouble() / total else 0.0
        return "${DartCompat.round(ratio * 100.0)}%"
    }

    /**
     * The progress value is already a percentage and is not multiplied by 100.
     */
    fun videoPreparePercent(progress: Double): String =
        "${DartCompat.round(progress)}%"

    /**
     * Zero or negative progress shows the starting text; positive fractions are scaled to percent,
     * with a space before the sign.
     */
    fun updateDownloadProgress(fraction: Double): String {
        if (fraction > 0) {
            return "${DartCompat.round(fraction * 100.0)} %"
        }
        return "Начинаем…"
    }

    fun treeBgLightenPercent(lighten: Double): String =
        "${DartCompat.round(lighten * 100.0)}%"

    /**
     * Each non-null figure adds one part, and the parts are joined with " · ". Loss is a fraction,
     * so anything under 0.01 (1%) reads as almost none. When both figures are null a placeholder
     * is shown.
     */
    fun callLinkNumbers(rttMs: Double?, loss: Double?): String {
        val parts = buildList {
            if (rttMs != null) {
                add("Задержка ${DartCompat.round(rttMs)} мс")
            }
            if (loss != null) {
                add(
                    if (loss < 0.01) {
                        "Потерь почти нет"
                    } else {
                        "Потери ${DartCompat.round(loss * 100.0)} %"
                    },
                )
            }
        }
        return if (parts.isEmpty()) "Чисел пока нет" else parts.joinToString(" · ")
    }

    /**
     * A null side is skipped: 1900 and 1980 give "1900–1980", only a death year of 1980 gives
     * "–1980", and two nulls give "".
     */
    fun treeLifeYears(birthYear: Int?, deathYear: Int?): String =
        listOfNotNull(
            birthYear?.toString(),
            deathYear?.let { "–$it" },
        ).joinToString("")
}
