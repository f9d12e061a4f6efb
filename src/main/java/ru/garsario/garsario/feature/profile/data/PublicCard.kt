/*
 * Builds a member's public card from a JSON object and turns it into labelled display rows.
 * fromJson reads most fields through text, which keeps only JSON string values, so numbers,
 * booleans, JSON null and missing keys become null, or an empty string for the four fields that
 * use orEmpty. rows() then drops empty fields, maps gender and marital codes through fixed tables,
 * and formats the phone and birth date for display.
 */
package ru.garsario.garsario.feature.profile.data

import java.time.LocalDate
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import ru.garsario.garsario.core.util.Names
import ru.garsario.garsario.core.util.PhoneFormatter

/**
 * Публичная карточка участника. Пустые необязательные поля (null или пустая
 * строка) в строки карточки не попадают.
 */
data class PublicCard(
    val id: String,
    val login: String = "",
    val firstName: String = "",
    val lastName: String = "",
    val middleName: String? = null,
    val secondName: String? = null,
    val maidenName: String? = null,
    val avatarUrl: String? = null,
    /** null/пусто = строка не показывается. */
    val phone: String? = null,
    /** null/пусто = строка не показывается. */
    val bio: String? = null,
    val birthDate: LocalDate? = null,
    val birthYearOnly: Boolean = false,
    /** "male" | "female" | null. */
    val gender: String? = null,
    /** single | married | divorced | widowed | null. */
    val maritalStatus: String? = null,
) {
    /** ФИО одной строкой. */
    val fullName: String get() = Names.composeFullName(lastName, firstName, middleName, maidenName)

    /** «Фамилия Имя». */
    val callTitle: String get() = "$lastName $firstName".trim()

    /** Только заполненные поля, в порядке, удобном читать. */
    fun rows(): List<CardRow> = buildList {
        // Rows come out in a fixed order (second name, phone, birth date, gender, marital status,
        // bio), and absent fields are skipped rather than shown blank.
        if (!secondName.isNullOrEmpty())
            add(CardRow(CardField.SecondName, "Второе имя", secondName))
        if (!phone.isNullOrEmpty())
            add(CardRow(CardField.Phone, "Телефон", readablePhone(phone)))
        if (birthDate != null)
            add(CardRow(CardField.BirthDate, "Дата рождения", Names.formatBirth(birthDate, birthYearOnly)))
        // A null gender or a code missing from the table, such as "other", finds no label, so no
        // row is added.
        GENDERS[gender]?.let { add(CardRow(CardField.Gender, "Пол", it)) }
        MARITAL[maritalStatus]?.let { add(CardRow(CardField.MaritalStatus, "Семейный статус", it)) }
        if (!bio.isNullOrEmpty())
            add(CardRow(CardField.Bio, "О себе", bio))
    }

    companion object {
        private val GENDERS = mapOf(
            "male" to "Мужской",
            "female" to "Женский",
        )

        private val MARITAL = mapOf(
            "single" to "Не в браке",
            "married" to "В браке",
            "divorced" to "В разводе",
            "widowed" to "Вдовец/вдова",
        )

        /**
         * Номер, начинающийся с +7 и содержащий 11 цифр, форматируется;
         * любой другой возвращается как есть.
         */
        fun readablePhone(phone: String): String {
            // Only ASCII digits are counted, so spaces, dashes, brackets and the plus sign are
            // ignored: "+7 (912) 345-67-89" has 11 digits and is formatted, while "+7 912 345" has
            // 8 and is returned unchanged.
            val digits = phone.count { it in '0'..'9' }
            return if (phone.startsWith("+7") && digits == 11) PhoneFormatter.format(phone) else phone
        }

        fun fromJson(j: JsonObject): PublicCard = PublicCard(
            id = j.text("id").orEmpty(),
            login = j.text("login").orEmpty(),
            firstName = j.text("firstName").orEmpty(),
            lastName = j.text("lastName").orEmpty(),
            middleName = j.text("middleName"),
            secondName = j.text("secondName"),
            maidenName = j.text("maidenName"),
            avatarUrl = j.text("avatarUrl"),
            phone = j.text("phone"),
            bio = j.text("bio"),
            birthDate = Names.parseBirthDate(j["birthDate"]),
            birthYearOnly = (j["birthYearOnly"] as? JsonPrimitive)?.booleanOrNull == true,
            gender = j.text("gender"),
            maritalStatus = j.text("maritalStatus"),
        )

        /**
         * Primitives that are not strings, such as 42 or true, fail the isString check and read as
         * null rather than as their text.
         */
        private fun JsonObject.text(key: String): String? =
            (get(key) as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
    }
}
