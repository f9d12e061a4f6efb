package ru.garsario.garsario.feature.calls.screen.invite

import ru.garsario.garsario.core.util.DartCompat
import ru.garsario.garsario.core.util.Names

/// A person that can be invited to a call.
data class InvitePerson(
    val id: String,
    val firstName: String? = null,
    val lastName: String? = null,
    val middleName: String? = null,
    val maidenName: String? = null,
    val login: String? = null,
    val avatarUrl: String? = null,

    /// Display-name override. When null or blank, [name] is composed from the
    /// user fields above.
    val localName: String? = null,
) {
    /**
     * Never empty: a blank override falls back to the composed name, then to the placeholder.
     */
    val name: String
        get() = localName
            ?.takeIf { it.isNotBlank() }
            ?: DartCompat.trim(Names.composeFullName(lastName, firstName, middleName, maidenName))
                .ifEmpty { "Участник" }

    /**
     * Only the haystack is lowercased, so q must arrive lowercase.
     */
    fun matches(q: String): Boolean =
        "$name ${login.orEmpty()}".lowercase().contains(q)
}
