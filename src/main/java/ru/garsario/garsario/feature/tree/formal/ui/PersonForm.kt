package ru.garsario.garsario.feature.tree.formal.ui

import java.time.LocalDate
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.garsario.garsario.core.util.DartCompat
import ru.garsario.garsario.core.util.Names
import ru.garsario.garsario.feature.tree.formal.data.TreePerson

/**
 * Форма человека. Обязательны фамилия и имя; девичья фамилия
 * отправляется только для женского пола.
 */
internal data class PersonForm(
    val lastName: String = "",
    val maidenName: String = "",
    val firstName: String = "",
    val middleName: String = "",
    val gender: String = "unspecified",
    val birth: LocalDate? = null,
    val birthYearOnly: Boolean = false,
    val bio: String = "",
) {
    /** Поле формы, по которому выставляется ошибка валидации. */
    enum class Field { LastName, FirstName }
    /**
     * This is an exact, case-sensitive match, so "unspecified" or "Female" are not female.
     */
    val isFemale: Boolean get() = gender == "female"

    /** Ошибки полей — пустая карта означает, что форма валидна. */
    fun errors(): Map<Field, String> = buildMap {
        // Both checks always run, so an empty form reports both fields at once. The check is on
        // the trimmed text, so input that trimming removes entirely counts as missing.
        if (DartCompat.trim(lastName).isEmpty()) put(Field.LastName, REQUIRED)
        if (DartCompat.trim(firstName).isEmpty()) put(Field.FirstName, REQUIRED)
    }

    /** Форма с точной датой рождения (календарь), сбрасывает режим «только год». */
    fun withExactBirth(date: LocalDate): PersonForm =
        copy(birth = date, birthYearOnly = false)

    /** Форма с датой рождения, известной только по году. */
    fun withBirthYear(year: Int): PersonForm = copy(
        birth = Names.yearOnlyBirthDate(year),
        birthYearOnly = true,
    )

    /**
     * Тело изменения. `personId` добавляется, только если он задан.
     */
    fun toPayload(personId: String?): JsonObject = buildJsonObject {
        put("firstName", DartCompat.trim(firstName))
        put("lastName", DartCompat.trim(lastName))
        put("middleName", DartCompat.trim(middleName))
        // The key is always sent, but only exactly "female" keeps the typed text. Any other gender
        // sends an empty string, so a maiden name entered before switching gender never reaches
        // the body.
        put("maidenName", if (isFemale) DartCompat.trim(maidenName) else "")
        put("gender", gender)
        put("bio", DartCompat.trim(bio))
        // The birthDate key is left out when birth is null, while birthYearOnly on the next line
        // is always sent, so the flag can arrive with no date.
        birth?.let { put("birthDate", Names.birthDateToServer(it)) }
        put("birthYearOnly", birthYearOnly)
        if (personId != null) put("personId", personId)
    }

    companion object {
        const val REQUIRED = "Обязательно"

        /** Вид правки: без ноды — добавление, иначе — правка карточки. */
        fun kindFor(person: TreePerson?): String =
            if (person == null) "add_person" else "edit_person"

        /** Форма из ноды (пустая для добавления). */
        fun from(person: TreePerson?): PersonForm = if (person == null) PersonForm() else PersonForm(
            lastName = person.lastName,
            maidenName = person.maidenName ?: "",
            firstName = person.firstName,
            middleName = person.middleName ?: "",
            gender = person.gender,
            birth = person.birthDate,
            birthYearOnly = person.birthYearOnly,
            bio = person.bio ?: "",
        )
    }
}
