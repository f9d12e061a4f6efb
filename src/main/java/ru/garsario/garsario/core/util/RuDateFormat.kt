/*
 * Parses the pattern once, in the constructor, into literal and field parts, so an unsupported
 * pattern fails when the formatter is built rather than when it is used. Every `format` overload
 * converts its argument to a `LocalDateTime` and joins what each part renders. A field looks up
 * its Russian names in `RuDateSymbols` or zero-pads its number, and the run length of the letter
 * decides which. Letters outside `PATTERN_CHARS`, such as `X`, are not rejected and are copied as
 * plain text.
 */
package ru.garsario.garsario.core.util

/**
 * Форматтер дат по шаблонам в стиле ICU с русскими названиями месяцев
 * и дней недели, без зависимости от локали платформы.
 *
 * Поддерживаемые поля: `d`, `M`, `L`, `y`, `E`, `H`, `m`, `s`. Прочие
 * буквы полей ICU и `EEEEEE` отклоняются в конструкторе.
 *
 * @throws IllegalArgumentException на неподдерживаемом шаблоне.
 */
class RuDateFormat(val pattern: String) {

    // Разобранный шаблон: литералы и поля.
    private val parts: List<Part> = parse(pattern)

    /** Отформатировать дату-время по шаблону. */
    fun format(t: java.time.LocalDateTime): String =
        buildString { parts.forEach { append(it.render(t)) } }

    /**
     * The date is taken at midnight, so `H`, `m` and `s` print as 00.
     */
    fun format(d: java.time.LocalDate): String =
        format(d.atStartOfDay())

    /**
     * The instant is turned into wall time in `zone`, which defaults to the system zone, so the
     * same instant can print as different days.
     */
    fun format(at: java.time.Instant, zone: java.time.ZoneId = java.time.ZoneId.systemDefault()): String =
        format(java.time.LocalDateTime.ofInstant(at, zone))

    override fun toString(): String = "RuDateFormat($pattern)"

    private sealed interface Part { fun render(t: java.time.LocalDateTime): String }

    private class Literal(val text: String) : Part {
        override fun render(t: java.time.LocalDateTime) = text
    }

    private class Field(val letter: Char, val width: Int) : Part {
        override fun render(t: java.time.LocalDateTime): String = when (letter) {
            'y' -> {
                // The year is made positive before it is padded. With `yy`, 2024 gives "24". With
                // `y`, it gives "2024", and `yyyyy` gives "02024".
                val y = kotlin.math.abs(t.year)
                if (width == 2) pad(y % 100, 2) else pad(y)
            }
            'M' -> month(t.monthValue, RuDateSymbols.MONTHS, RuDateSymbols.SHORT_MONTHS)
            'L' -> month(
                t.monthValue,
                RuDateSymbols.STANDALONE_MONTHS,
                RuDateSymbols.STANDALONE_SHORT_MONTHS,
            )
            'd' -> pad(t.dayOfMonth)
            'E' -> {
                val names = when {
                    width <= 3 -> RuDateSymbols.SHORT_WEEKDAYS
                    width == 4 -> RuDateSymbols.WEEKDAYS
                    else -> RuDateSymbols.NARROW_WEEKDAYS
                }
                // `DayOfWeek.value` runs from Monday = 1 to Sunday = 7, and `% 7` turns Sunday
                // into 0. The name lists must therefore start with Sunday, while Monday takes
                // index 1.
                names[t.dayOfWeek.value % 7]
            }
            'H' -> pad(t.hour)
            'm' -> pad(t.minute)
            's' -> pad(t.second)
            else -> error("поле $letter не поддержано")
        }

        /**
         * Widths 1 and 2 print the number, so `M` gives "3" and `MM` gives "03". Widths 3, 4 and 5
         * pick the short, full and narrow names, and any width above 5 falls back to digits.
         */
        private fun month(m: Int, full: List<String>, short: List<String>): String = when (width) {
            3 -> short[m - 1]
            4 -> full[m - 1]
            5 -> RuDateSymbols.NARROW_MONTHS[m - 1]
            else -> pad(m)
        }

        // Дополнение нулями слева до ширины [w].
        private fun pad(v: Int, w: Int = width): String {
            return v.toString().padStart(w, '0')
        }

    }

    private companion object {
        // Буквы полей шаблона; остальные символы — литералы.
        const val PATTERN_CHARS = "GyMkSEahKHcLQdDmsvzZ"

        // Поля, которые форматтер умеет выводить.
        const val SUPPORTED = "dMLyEHms"

        // Закавыченный литерал в начале строки; `''` внутри — экранированная кавычка.
        val QUOTED = Regex("^'(?:[^']|'')*'")

        fun parse(p: String): List<Part> {
            val out = mutableListOf<Part>()
            var i = 0
            while (i < p.length) {
                val ch = p[i]
                when {
                    ch == '\'' -> {
                        // The regex is matched against the rest of the pattern from `i`, so a
                        // quote with no closing partner throws.
                        val m = QUOTED.find(p.substring(i))
                            ?: throw IllegalArgumentException(
                                "Незакрытая кавычка в шаблоне «$p»",
                            )
                        val raw = m.value
                        val literal =
                            if (raw == "''") "'" else raw.substring(1, raw.length - 1).replace("''", "'")
                        out += Literal(literal)
                        i += raw.length
                    }
                    ch in PATTERN_CHARS -> {
                        var j = i
                        // The run length of the same letter becomes the field width, so `dd` is
                        // `d` with width 2.
                        while (j < p.length && p[j] == ch) j++
                        val field = j - i
                        require(ch in SUPPORTED) {
                            "Поле «$ch» в шаблоне «$p» не поддержано"
                        }
                        require(ch != 'E' || field < 6) { "Поле «EEEEEE» не поддержано (в intl тоже)" }
                        out += Field(ch, field)
                        i = j
                    }
                    else -> {
                        // Литерал до кавычки или следующей буквы поля.
                        var j = i
                        // The literal stops at the next quote or field letter, which lets text
                        // like `г.` sit right against fields.
                        while (j < p.length && p[j] != '\'' && p[j] !in PATTERN_CHARS) j++
                        out += Literal(p.substring(i, j))
                        i = j
                    }
                }
            }
            return out
        }
    }
}
