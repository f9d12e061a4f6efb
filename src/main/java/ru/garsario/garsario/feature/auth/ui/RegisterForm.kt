package ru.garsario.garsario.feature.auth.ui

import java.time.LocalDate
import java.util.Locale

/**
 * Optional values are nullable here rather than empty strings, and acceptTerms defaults to false.
 * Any new field must be added to toString by hand, or its string form will omit it.
 */
data class RegisterForm(
    val phone: String,
    val firstName: String,
    val lastName: String,
    val secondName: String?,
    val maidenName: String?,
    val gender: String?,
    val birthDate: String?,
    val birthYearOnly: Boolean?,
    val login: String?,
    val password: String,
    /** Пользователь дал согласие с пользовательским соглашением */
    val acceptTerms: Boolean = false,
    /** Версия соглашения, на которое дал согласие */
    val termsVersion: String? = null,
) {
    /** Пароль в строковом представлении скрыт. */
    override fun toString(): String =
        "RegisterForm(phone=$phone, firstName=$firstName, lastName=$lastName, secondName=$secondName, " +
            "maidenName=$maidenName, gender=$gender, birthDate=$birthDate, birthYearOnly=$birthYearOnly, " +
            "login=$login, password=\u2022\u2022\u2022, acceptTerms=$acceptTerms, termsVersion=$termsVersion)"
}

/**
 * Blank secondName and login become null rather than empty. maidenName is sent only for
 * Gender.Female, and birthYearOnly is null whenever there is no birth date.
 */
fun RegisterFields.toForm(
    toE164: (String) -> String,
    acceptTerms: Boolean = false,
): RegisterForm {
    val second = secondName.trim()
    val maiden = maidenName.trim()
    val loginTrim = login.trim()
    return RegisterForm(
        phone = toE164(phone),
        firstName = firstName.trim(),
        lastName = lastName.trim(),
        secondName = second.ifEmpty { null },
        maidenName = if (gender == Gender.Female && maiden.isNotEmpty()) maiden else null,
        gender = gender.apiValue,
        birthDate = birth?.let { birthDateIso(it) },
        birthYearOnly = if (birth != null) birthYearOnly else null,
        login = loginTrim.ifEmpty { null },
        password = password,
        acceptTerms = acceptTerms,
    )
}

// Самый ранний год, доступный в пикере даты рождения.
const val BIRTH_FIRST_YEAR = 1900

// Выбор только года: дата фиксируется на 1 июля этого года.
fun yearOnlyBirth(year: Int): LocalDate = LocalDate.of(year, 7, 1)

// Подпись даты рождения: дата, «<год> (только год)» либо «Не указана».
fun birthLabel(date: LocalDate?, yearOnly: Boolean): String = when {
    date == null -> "Не указана"
    yearOnly -> "${date.year} (только год)"
    else -> "%02d.%02d.%d".format(Locale.ROOT, date.dayOfMonth, date.monthValue, date.year)
}

// Пикер открывается на сохранённой дате, а если её нет — на 1 января года,
// соответствующего возрасту 25 лет.
fun initialBirthPickerDate(date: LocalDate?, today: LocalDate): LocalDate =
    date ?: LocalDate.of(today.year - 25, 1, 1)

/**
 * Uses the same fallback year as initialBirthPickerDate, so the year picker and the date picker
 * open on one year.
 */
fun initialBirthPickerYear(date: LocalDate?, today: LocalDate): Int =
    date?.year ?: (today.year - 25)

/**
 * 24 * 60 * 60 * 1000 = 86,400,000.
 */
const val MILLIS_PER_DAY = 86_400_000L

// Календарная дата ↔ миллисекунды полуночи UTC, с которыми работает DatePicker.
fun LocalDate.toPickerMillis(): Long =
    toEpochDay() * MILLIS_PER_DAY

/**
 * floorDiv rounds down for negative millis, so -1 ms maps to the day before the epoch, not the
 * epoch day itself.
 */
fun pickerMillisToDate(millis: Long): LocalDate =
    LocalDate.ofEpochDay(Math.floorDiv(millis, MILLIS_PER_DAY))

// Доступны даты с BIRTH_FIRST_YEAR по сегодняшний день включительно.
fun isBirthDateSelectable(millis: Long, today: LocalDate): Boolean {
    val date = pickerMillisToDate(millis)
    // Only the year is checked at the lower end, so every day of BIRTH_FIRST_YEAR is allowed.
    // Today itself is selectable.
    return date.year >= BIRTH_FIRST_YEAR && !date.isAfter(today)
}

// Дата рождения в ISO-формате, полдень UTC.
fun birthDateIso(date: LocalDate): String =
    "%04d-%02d-%02dT12:00:00.000Z".format(
        Locale.ROOT,
        date.year,
        date.monthValue,
        date.dayOfMonth,
    )
