package ru.garsario.garsario.feature.profile.data

import java.time.LocalDate

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import ru.garsario.garsario.core.util.DartCompat
import ru.garsario.garsario.core.util.Names

/** Состояние полей редактора профиля + построение тела запроса. */
data class ProfileEdit(
    val lastName: String,
    val firstName: String,
    val secondName: String,
    val middleName: String,
    val gender: String,
    val maritalStatus: String,
    val birth: LocalDate?,
    val birthPicked: Boolean,
    val bio: String,
) {
    // Проверка полей: пусто после trim.
    val lastNameMissing: Boolean get() = DartCompat.trim(lastName).isEmpty()
    val firstNameMissing: Boolean get() = DartCompat.trim(firstName).isEmpty()

    /**
     * Тело запроса (trim всех строк). birthDate — при заданной дате;
     * gender/maritalStatus всегда.
     */
    fun toBody(): JsonObject = buildJsonObject {
        // Text fields are trimmed. gender and maritalStatus go out as given, so pass them through
        // normalizeGender or normalizeMarital first.
        put("firstName", DartCompat.trim(firstName))
        put("lastName", DartCompat.trim(lastName))
        put("middleName", DartCompat.trim(middleName))
        put("secondName", DartCompat.trim(secondName))
        put("bio", DartCompat.trim(bio))
        put("gender", gender)
        put("maritalStatus", maritalStatus)
        // With no date, neither birthDate nor birthYearOnly is sent. birthYearOnly=false is
        // written only for a date that was explicitly picked.
        birth?.let {
            put("birthDate", Names.birthDateToServer(it))
            // Полная дата выбрана → явно пишем false для флага «только год».
            // Не выбирали дату → не пишем.
            if (birthPicked) put("birthYearOnly", false)
        }
    }

    companion object {
        /** нормализация пола к допустимому ключу. */
        fun normalizeGender(v: String?): String {
            // A null or unknown value becomes "unspecified". That key exists in both option maps,
            // so the result is always a valid option key.
            return if (v != null && GENDER_OPTIONS.containsKey(v)) v else "unspecified"
        }

        /** нормализация семейного статуса. */
        fun normalizeMarital(v: String?): String {
            return if (v != null && MARITAL_OPTIONS.containsKey(v)) v else "unspecified"
        }
    }
}

// Локализованные лейблы опций (значение → текст).
val GENDER_OPTIONS: Map<String, String> = linkedMapOf(
    "male" to "Мужской",
    "female" to "Женский",
    "unspecified" to "Не указан",
)

/**
 * linkedMapOf keeps insertion order, which is the order the options are listed in.
 */
val MARITAL_OPTIONS: Map<String, String> = linkedMapOf(
    "unspecified" to "Не указан",
    "single" to "Не в браке",
    "married" to "В браке",
    "divorced" to "В разводе",
    "widowed" to "Вдовец/вдова",
)

/**
 * Лейбл даты рождения в редакторе. Без даты — «—»; после явного выбора —
 * Names.birthFieldLabel(date, true), иначе Names.editProfileBirthLabel(date).
 */
fun editProfileBirthLabel(date: LocalDate?, birthPicked: Boolean): String =
    if (date == null) "—" else if (birthPicked) Names.birthFieldLabel(date, true) else Names.editProfileBirthLabel(date)
