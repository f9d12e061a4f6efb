/*
 * Holds one family-tree person as mutable fields and converts it to and from a kotlinx JsonObject.
 * fromJson reads every key listed in KNOWN through the kin* extension helpers and hands KNOWN to
 * kinExtras to build extra. toJson writes the same known keys first, then appends extra entries
 * whose keys are not yet present, so unknown data can travel back out. The display properties fio,
 * treeNameLines, initial and birthYear are recomputed from the current fields on every read, using
 * Names and DartCompat. copy duplicates every field into a new instance and passes along the same
 * extra object.
 */
package ru.garsario.garsario.feature.tree.family

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ru.garsario.garsario.core.util.DartCompat
import ru.garsario.garsario.core.util.Names

/**
 * Узел семейного древа — типизированная модель персоны.
 *
 * Неизвестные ключи исходного JSON сохраняются в [extra] и возвращаются
 * обратно в [toJson].
 */
class KinPerson(
    val id: String,

    var lastName: String = "",
    var firstName: String = "",
    var middleName: String = "",
    var secondName: String = "",
    var maidenName: String = "",
    /** `male` / `female` / `unspecified`. */
    var gender: String = "unspecified",

    /** Дата рождения (разбирается через [Names.parseBirthDate]) либо null. */
    var birthDate: String? = null,
    var birthYearOnly: Boolean = false,

    /** Необязательные поля (в JSON пишутся, только если заданы). */
    var matchedUserId: String? = null,
    var avatarUrl: String? = null,
    var createdByUserId: String? = null,
    var visibilityKolen: Int? = null,

    /** Ссылки на родителей и супруга. */
    var fatherId: String? = null,
    var motherId: String? = null,
    var spouseId: String? = null,

    /** Признаки приёмного родителя. */
    var fatherAdopted: Boolean = false,
    var motherAdopted: Boolean = false,

    var placeholder: Boolean = false,
    var showBirthYearInTree: Boolean = true,

    /** Неизвестные ключи исходного JSON. */
    val extra: JsonObject = EMPTY,
) {

    /** Полное ФИО. */
    val fio: String
        get() = Names.composeFullName(lastName, firstName, middleName, maidenName)

    /** Короткое имя для компактной подписи. */
    val shortName: String
        get() = if (firstName.isEmpty()) lastName else firstName

    /**
     * Имена для дерева: строки (имя / отчество / «фамилия (девичья)»),
     * из которых рисуется узел. Пустые строки отброшены.
     */
    val treeNameLines: List<String>
        get() {
            // Both surname parts are trimmed through DartCompat before the emptiness checks, so
            // whitespace-only names count as empty and are dropped.
            val last = DartCompat.trim(lastName)
            val maiden = DartCompat.trim(maidenName)
            // Surname line: with lastName "Ivanova" and maidenName "Petrova" it is "Ivanova
            // (Petrova)", with only the maiden name it is "Petrova", and with neither it is "",
            // which the filter below removes.
            val displayed = when {
                maiden.isNotEmpty() && last.isNotEmpty() -> "$last ($maiden)"
                last.isNotEmpty() -> last
                else -> maiden
            }
            // Lines come in a fixed order: first name, middle name, surname. secondName is not
            // used, and empty entries are filtered out, so the list holds zero to three strings.
            return listOf(
                DartCompat.trim(firstName),
                DartCompat.trim(middleName),
                displayed,
            ).filter { it.isNotEmpty() }
        }

    /** Инициал для аватара (одна буква). */
    val initial: String
        get() {
            // The "?" fallback keeps substring(0, 1) from running on an empty string; for example,
            // firstName "" and lastName "smith" picks "smith".
            val pick = when {
                firstName.isNotEmpty() -> firstName
                lastName.isNotEmpty() -> lastName
                else -> "?"
            }
            // Takes the first UTF-16 char and uppercases it independently of locale, giving "S"
            // for "smith".
            return pick.substring(0, 1).uppercase()
        }

    /** Год рождения, либо null. */
    val birthYear: Int?
        get() = Names.parseBirthDate(birthDate)?.year

    /** Копия со всеми полями. */
    fun copy(): KinPerson = KinPerson(
        id = id,
        lastName = lastName,
        firstName = firstName,
        middleName = middleName,
        secondName = secondName,
        maidenName = maidenName,
        gender = gender,
        birthDate = birthDate,
        birthYearOnly = birthYearOnly,
        matchedUserId = matchedUserId,
        avatarUrl = avatarUrl,
        createdByUserId = createdByUserId,
        visibilityKolen = visibilityKolen,
        fatherId = fatherId,
        motherId = motherId,
        spouseId = spouseId,
        fatherAdopted = fatherAdopted,
        motherAdopted = motherAdopted,
        placeholder = placeholder,
        showBirthYearInTree = showBirthYearInTree,
        extra = extra,
    )

    /**
     * A LinkedHashMap keeps keys in the order written. String and Boolean fields are always
     * emitted, but nullable ones only when non-null, so a null birthDate or fatherId is absent
     * from the output rather than written as JSON null.
     */
    fun toJson(): JsonObject {
        val map = LinkedHashMap<String, JsonElement>()
        map["id"] = JsonPrimitive(id)
        map["lastName"] = JsonPrimitive(lastName)
        map["firstName"] = JsonPrimitive(firstName)
        map["middleName"] = JsonPrimitive(middleName)
        map["secondName"] = JsonPrimitive(secondName)
        map["maidenName"] = JsonPrimitive(maidenName)
        map["gender"] = JsonPrimitive(gender)
        birthDate?.let { map["birthDate"] = JsonPrimitive(it) }
        map["birthYearOnly"] = JsonPrimitive(birthYearOnly)
        matchedUserId?.let { map["matchedUserId"] = JsonPrimitive(it) }
        avatarUrl?.let { map["avatarUrl"] = JsonPrimitive(it) }
        createdByUserId?.let { map["createdByUserId"] = JsonPrimitive(it) }
        // visibilityKolen is written as a JSON number, not a string.
        visibilityKolen?.let { map["visibilityKolen"] = JsonPrimitive(it) }
        fatherId?.let { map["fatherId"] = JsonPrimitive(it) }
        motherId?.let { map["motherId"] = JsonPrimitive(it) }
        spouseId?.let { map["spouseId"] = JsonPrimitive(it) }
        map["fatherAdopted"] = JsonPrimitive(fatherAdopted)
        map["motherAdopted"] = JsonPrimitive(motherAdopted)
        map["placeholder"] = JsonPrimitive(placeholder)
        map["showBirthYearInTree"] = JsonPrimitive(showBirthYearInTree)
        // Неизвестные поля — в конце; известные ключи ими не перезаписываются.
        extra.forEach { (k, v) -> if (k !in map) map[k] = v }
        // Wraps the merged map; the result holds the known keys present plus any extra keys not
        // among them.
        return JsonObject(map)
    }

    companion object {

        /** Пустой JSON-объект по умолчанию. */
        internal val EMPTY: JsonObject = JsonObject(mapOf())

        /**
         * Lists exactly the 20 keys that toJson writes and fromJson reads; fromJson passes it to
         * kinExtras when building extra.
         */
        private val KNOWN: Set<String> = setOf(
            "id",
            "lastName",
            "firstName",
            "middleName",
            "secondName",
            "maidenName",
            "gender",
            "birthDate",
            "birthYearOnly",
            "matchedUserId",
            "avatarUrl",
            "createdByUserId",
            "visibilityKolen",
            "fatherId",
            "motherId",
            "spouseId",
            "fatherAdopted",
            "motherAdopted",
            "placeholder",
            "showBirthYearInTree",
        )

        /** Разбор из JSON; отсутствующие поля получают значения по умолчанию. */
        fun fromJson(j: JsonObject): KinPerson = KinPerson(
            id = j["id"].let {
                // A missing key or an explicit JSON null yields the literal string "null" as the
                // id. A primitive yields its content without quotes, so 42 and "42" both give
                // "42"; an array or object yields its JSON text.
                if (it != null && it != JsonNull) {
                    if (it is JsonPrimitive) it.content else it.toString()
                } else {
                    "null"
                }
            },
            lastName = j.kinString("lastName"),
            firstName = j.kinString("firstName"),
            middleName = j.kinString("middleName"),
            secondName = j.kinString("secondName"),
            maidenName = j.kinString("maidenName"),
            gender = j.kinStringOrNull("gender") ?: "unspecified",
            birthDate = j.kinStringOrNull("birthDate"),
            birthYearOnly = j.kinIsTrue("birthYearOnly"),
            matchedUserId = j.kinStringOrNull("matchedUserId"),
            avatarUrl = j.kinStringOrNull("avatarUrl"),
            createdByUserId = j.kinStringOrNull("createdByUserId"),
            visibilityKolen = j.kinInt("visibilityKolen"),
            fatherId = j.kinStringOrNull("fatherId"),
            motherId = j.kinStringOrNull("motherId"),
            spouseId = j.kinStringOrNull("spouseId"),
            fatherAdopted = j.kinIsTrue("fatherAdopted"),
            motherAdopted = j.kinIsTrue("motherAdopted"),
            placeholder = j.kinIsTrue("placeholder"),
            showBirthYearInTree = j.kinIsNotFalse("showBirthYearInTree"),
            extra = j.kinExtras(KNOWN),
        )
    }
}
