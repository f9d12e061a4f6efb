/*
 * Reproduces Dart behaviour on the JVM: date parsing, the Dart DateTime range, UTC ISO formatting,
 * trimming, fixed-point formatting and rounding. tryParseDateTime matches the regex and folds any
 * offset into the minute field. It then rebuilds the date by adding fields one after another and
 * checks the result against the epoch-microsecond limit. toIso8601Utc builds its text from the
 * padding helpers, and trim relies on isWhitespace. The object keeps no mutable state, so calls
 * need no particular order.
 */
package ru.garsario.garsario.core.util

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset
import kotlin.math.abs

object DartCompat {

    private const val MAX_EPOCH_MICROS = 8_640_000_000_000_000_000L
    private const val MICROS_PER_DAY = 86_400_000_000L

    // Формат DateTime.parse: yyyy-MM-dd, опциональное время [T ]HH[:mm[:ss[.fff]]],
    // опциональный Z либо ±HH[:MM].
    private val ISO = Regex(
        """([+-]?\d{4,6})-?(\d\d)-?(\d\d)(?:[ T](\d\d)(?::?(\d\d)(?::?(\d\d)(?:[.,](\d+))?)?)?( ?[zZ]| ?([-+])(\d\d)(?::?(\d\d))?)?)?""",
    )

    fun tryParseDateTime(s: String): DartDateTime? {
        // matchEntire must consume the whole string, so any leading or trailing text, including
        // spaces, makes the parse fail with null.
        val m = ISO.matchEntire(s) ?: return null
        val year = m.groups[1]!!.value.toInt()
        val month = m.groups[2]!!.value.toInt()
        val day = m.groups[3]!!.value.toInt()
        val hour = m.groups[4]?.value?.toInt() ?: 0
        val minute0 = m.groups[5]?.value?.toInt() ?: 0
        val second = m.groups[6]?.value?.toInt() ?: 0
        val micros = parseMicros(m.groups[7]?.value)

        var minute = minute0
        var isUtc = false
        if (m.groups[8] != null) {
            val tzSign = m.groups[9]?.value
            if (tzSign != null) {
                // instant = local - offset => приводим к UTC из локальных полей
                val sign = if (tzSign == "-") -1 else 1
                val tzHour = m.groups[10]!!.value.toInt()
                val tzMinute = m.groups[11]?.value?.toInt() ?: 0
                // The offset is subtracted from the minutes and left to the plusMinutes step to
                // carry over. For "10:30+03:00", minute becomes 30 - 180 = -150, and 10:00 plus
                // -150 minutes gives 07:30 UTC.
                minute = minute0 - sign * (tzHour * 60 + tzMinute)
            }
            // A bare Z also lands here, so it marks the value as UTC without shifting any field.
            isUtc = true
        }

        // Нормализацию переполнений (32 янв -> 1 фев и т.п.) LocalDate.of не делает;
        // собираем прибавлением полей.
        val fields = LocalDate.of(year, 1, 1)
            .plusMonths((month - 1).toLong())
            .plusDays((day - 1).toLong())
            .atStartOfDay()
            .plusHours(hour.toLong())
            .plusMinutes(minute.toLong())
            .plusSeconds(second.toLong())
            .plusNanos(micros * 1_000L)

        // Диапазон Dart: ±8.64e18 мкс от эпохи; для дат без смещения допускается запас в сутки.
        val at = fields.toInstant(ZoneOffset.UTC)
        val us = at.epochMicrosOrNull()
        // Fields without an offset are still local, and the zone shift in DartDateTime.toInstant
        // can move them by up to a day. That method checks again with inDartRange, so a one-day
        // margin here is enough.
        val limit = if (isUtc) MAX_EPOCH_MICROS else MAX_EPOCH_MICROS + MICROS_PER_DAY
        if (us == null || us > limit || us < -limit) {
            return null
        }
        return DartDateTime(fields, isUtc)
    }

    private fun parseMicros(fraction: String?): Long {
        // Берутся первые 6 цифр дробной части, остальное отбрасывается.
        if (fraction == null) return 0L
        var v = 0L
        // Short fractions are padded on the right and long ones are cut: "5" gives 500000 and
        // "1234567" gives 123456.
        for (i in 0 until 6) {
            v *= 10
            if (i < fraction.length) v += fraction[i] - '0'
        }
        return v
    }

    // Момент в пределах диапазона Dart DateTime: ±8.64e18 мкс от эпохи.
    fun inDartRange(at: Instant): Boolean {
        val us = at.epochMicrosOrNull()
        // The range is inclusive at both ends, from -MAX_EPOCH_MICROS to MAX_EPOCH_MICROS.
        return us != null && us in -MAX_EPOCH_MICROS until MAX_EPOCH_MICROS + 1L
    }

    private fun Instant.epochMicrosOrNull(): Long? = try {
        // An Instant can lie outside what a Long holds in microseconds, so the exact arithmetic
        // throws there and the result becomes null.
        Math.addExact(Math.multiplyExact(epochSecond, 1_000_000L), (nano / 1_000).toLong())
    } catch (_: ArithmeticException) {
        null
    }

    /** DateTime.toUtc().toIso8601String(): yyyy-MM-ddTHH:mm:ss.mmm[uuu]Z, >9999 год -> знак '+'. */
    fun toIso8601Utc(at: Instant): String {
        val dt = LocalDateTime.ofInstant(at, ZoneOffset.UTC)
        val micros = (dt.nano / 1_000).toInt()
        val year = dt.year
        val sb = StringBuilder()
        // Years beyond four digits get an explicit sign and six digits, so 10000 becomes
        // "+010000".
        sb.append(if (year in -9999..9999) fourDigits(year) else sixDigits(year))
        sb.append('-').append(twoDigits(dt.monthValue))
        sb.append('-').append(twoDigits(dt.dayOfMonth))
        sb.append('T').append(twoDigits(dt.hour))
        sb.append(':').append(twoDigits(dt.minute))
        sb.append(':').append(twoDigits(dt.second))
        // Microseconds 123456 print as ".123456", while 123000 prints only ".123" because the last
        // three digits are zero.
        sb.append('.').append(threeDigits(micros / 1000))
        val subMilli = micros % 1000
        if (subMilli != 0) sb.append(threeDigits(subMilli))
        sb.append('Z')
        return sb.toString()
    }

    fun fourDigits(n: Int): String {
        val absN = abs(n)
        val sign = if (n < 0) "-" else ""
        return when {
            // Here "$n" already carries the minus sign for a negative number, so sign is not added
            // again.
            absN >= 1000 -> "$n"
            absN >= 100 -> "${sign}0$absN"
            absN >= 10 -> "${sign}00$absN"
            else -> "${sign}000$absN"
        }
    }

    private fun sixDigits(n: Int): String {
        val absN = abs(n)
        val sign = if (n < 0) "-" else "+"
        val padded = if (absN >= 100000) "$absN" else "0$absN"
        return "$sign$padded"
    }

    fun twoDigits(n: Int): String = twoDigits(n.toLong())
    fun twoDigits(n: Long): String = n.toString().padStart(2, '0')
    fun threeDigits(n: Int): String = n.toString().padStart(3, '0')

    // Дарт s.trim(): режет U+0009..U+000D, U+0020, U+0085, U+00A0, U+1680, U+2000..U+200A,
    // U+2028, U+2029, U+202F, U+205F, U+3000, U+FEFF.
    fun trim(s: String): String {
        var start = 0
        var end = s.length
        while (start < end && isWhitespace(s[start])) start++
        while (end > start && isWhitespace(s[end - 1])) end--
        return s.substring(start, end)
    }

    // (value as num).toStringAsFixed(digits): точное десятичное значение double с округлением HALF_UP,
    // NaN/Infinity — строками.
    fun toStringAsFixed(x: Double, fractionDigits: Int): String {
        require(fractionDigits in 0..20) { "fractionDigits вне 0..20: $fractionDigits" }
        return when {
            x.isNaN() -> "NaN"
            x.isInfinite() -> if (x > 0) "Infinity" else "-Infinity"
            else -> BigDecimal(x)
                .setScale(fractionDigits, RoundingMode.HALF_UP)
                .toPlainString()
        }
    }

    // Округление HALF_UP с насыщением до границ Long; NaN/Infinity -> 0.
    fun round(x: Double): Long {
        if (x.isNaN() || x.isInfinite()) return 0L
        // HALF_UP rounds halves away from zero, so -2.5 gives -3. Values such as 1e19 overflow
        // Long and saturate to Long.MAX_VALUE below.
        val rounded = BigDecimal(x).setScale(0, RoundingMode.HALF_UP)
        if (rounded > BigDecimal.valueOf(Long.MAX_VALUE)) return Long.MAX_VALUE
        if (rounded < BigDecimal.valueOf(Long.MIN_VALUE)) return Long.MIN_VALUE
        return rounded.toLong()
    }

    /**
     * These are the code points listed in the trim comment above. Every other character, including
     * other Unicode spaces, counts as content.
     */
    fun isWhitespace(c: Char): Boolean = when {
        c.code in 0x09..0x0D -> true
        c.code == 0x20 -> true
        c.code == 0x85 -> true
        c.code == 0xA0 -> true
        c.code == 0x1680 -> true
        c.code in 0x2000..0x200A -> true
        c.code == 0x2028 || c.code == 0x2029 || c.code == 0x202F || c.code == 0x205F -> true
        c.code == 0x3000 || c.code == 0xFEFF -> true
        else -> false
    }
}
