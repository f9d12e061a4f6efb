package ru.garsario.garsario.core.util

import java.time.ZoneOffset
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/**
 * Составление ФИО и форматирование даты рождения с учётом «только год».
 */
object Names {

    /** Форматтер даты ДД.ММ.ГГГГ. */
    private val DD_MM_YYYY = RuDateFormat("dd.MM.yyyy")

    /**
     * ФИО в строку: имя, отчество, фамилия. Девичья фамилия — в скобках после фамилии.
     * Пустые части пропускаются.
     */
    fun composeFullName(
        lastName: String? = null,
        firstName: String? = null,
        middleName: String? = null,
        maidenName: String? = null,
    ): String {
        // When there is no last name, the maiden name stands in as the surname without brackets;
        // with both present the result reads "Last (Maiden)".
        var last = DartCompat.trim(lastName ?: "")
        val maiden = DartCompat.trim(maidenName ?: "")
        if (maiden.isNotEmpty() && last.isNotEmpty()) {
            last = "$last ($maiden)"
        } else if (last.isEmpty()) {
            last = maiden
        }
        // Order is first, middle, last. Null or blank parts are dropped, so missing parts never
        // leave double spaces.
        return listOf(firstName, middleName, last)
            .filter { it != null && DartCompat.trim(it).isNotEmpty() }
            .joinToString(" ") { DartCompat.trim(it!!) }
    }

    /** Дата рождения в представление; `date == null` → "". */
    fun formatBirth(date: java.time.LocalDate?, birthDateIsYearOnly: Boolean = false): String {
        if (date == null) return ""
        // Only the year is printed, so a year-only date shows no placeholder day and month.
        if (birthDateIsYearOnly) return date.year.toString()
        return "${DartCompat.twoDigits(date.dayOfMonth)}.${DartCompat.twoDigits(date.monthValue)}.${date.year}"
    }

    /**
     * Дата рождения с сервера (строка, [JsonPrimitive] или [java.time.LocalDate]) → [java.time.LocalDate].
     * `null`/[JsonNull]/нераспознанное значение → null.
     */
    fun parseBirthDate(birthDate: Any?): java.time.LocalDate? {
        if (birthDate == null || birthDate == JsonNull) return null
        if (birthDate is java.time.LocalDate) return birthDate
        // For a JSON string, content gives the text without the surrounding quotes that toString
        // would add.
        val raw = (birthDate as? JsonPrimitive)?.content ?: birthDate.toString()
        // Any unparseable text yields null rather than throwing.
        return DartCompat.tryParseDateTime(raw)?.fields?.toLocalDate()
    }

    /**
     * Дата рождения для сервера: полдень UTC этого дня в формате ISO 8601.
     */
    fun birthDateToServer(date: java.time.LocalDate): String {
        // Noon UTC keeps the same calendar date when shifted into any zone within ±12 hours.
        val instant = date.atTime(12, 0).toInstant(ZoneOffset.UTC)
        return HumanDate.toServerIso(instant)
    }

    /** Дата для «только год»: 1 июля этого года. */
    fun yearOnlyBirthDate(year: Int): java.time.LocalDate =
        java.time.LocalDate.of(year, 7, 1)

    /** Подпись поля даты рождения. */
    fun birthFieldLabel(
        birthDate: java.time.LocalDate?,
        birthDateIsYearOnly: Boolean,
    ): String {
        if (birthDate == null) return "Не указана"
        if (birthDateIsYearOnly) return "${birthDate.year} (только год)"
        return formatBirth(birthDate)
    }

    /** Строка дня рождения в шите профиля-человека. */
    fun personSheetBirthLabel(
        birthDate: java.time.LocalDate?,
        birthDateIsYearOnly: Boolean,
    ): String {
        if (birthDate == null) return "—"
        if (birthDateIsYearOnly) return "${birthDate.year} (год)"
        return DD_MM_YYYY.format(birthDate)
    }

    /** Карточка даты рождения в профиле. */
    fun editProfileBirthLabel(birthDate: java.time.LocalDate?): String {
        // There is no year-only branch here: a year-only date prints as its stored full date.
        if (birthDate == null) return "—"
        return DD_MM_YYYY.format(birthDate)
    }
}
