/*
 * Models a user returned by a name search and builds that search's text. fromJson maps one JSON
 * object to a KinMatch, or to null without an id, and fullName composes the display name from the
 * name parts.
 */
package ru.garsario.garsario.feature.tree.family

import kotlinx.serialization.json.JsonObject
import ru.garsario.garsario.core.util.DartCompat
import ru.garsario.garsario.core.util.Names

/** Пользователь, найденный поиском по фамилии и имени. */
data class KinMatch(
    val id: String,
    val login: String,
    val lastName: String?,
    val firstName: String?,
    val middleName: String?,
    val maidenName: String?,
    val avatarUrl: String?,
) {
    /** Полное ФИО. */
    val fullName: String
        get() = Names.composeFullName(lastName, firstName, middleName, maidenName)

    companion object {
        /** @return null, если нет строкового `id`. */
        fun fromJson(j: JsonObject): KinMatch? {
            // Every other field is read through kinStringOrNull except login, which uses kinString
            // and is non-nullable.
            val id = kinStringOrNull(j, "id") ?: return null
            return KinMatch(
                id = id,
                login = kinString(j, "login"),
                lastName = kinStringOrNull(j, "lastName"),
                firstName = kinStringOrNull(j, "firstName"),
                middleName = kinStringOrNull(j, "middleName"),
                maidenName = kinStringOrNull(j, "maidenName"),
                avatarUrl = kinStringOrNull(j, "avatarUrl"),
            )
        }

        /** Строка поиска из обрезанных фамилии и имени (пустые пропускаются);
         *  null, если короче 3 символов.
         */
        fun searchQuery(lastName: String, firstName: String): String? {
            val q = listOf(
                DartCompat.trim(lastName),
                DartCompat.trim(firstName),
            ).filter { it.isNotEmpty() }.joinToString(" ")
            // Example: last name " Li " and an empty first name give "Li", which has two
            // characters, so null; "Li" and "Yan" give "Li Yan".
            return if (q.length >= 3) q else null
        }
    }
}
