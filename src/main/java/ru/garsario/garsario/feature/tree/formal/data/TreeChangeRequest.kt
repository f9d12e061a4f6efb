/*
 * Maps a JSON change request into a typed record with an author name built on demand.
 */
package ru.garsario.garsario.feature.tree.formal.data

import kotlinx.serialization.json.JsonObject
import ru.garsario.garsario.core.util.Names

/** Заявка на правку древа. */
data class TreeChangeRequest(
    val id: String,
    val kind: String?,
    val status: String,
    val payload: JsonObject,
    val author: JsonObject,
    val familyId: String?
) {
    /**
     * Read on each access; absent or non-string name fields reach composeFullName as null.
     */
    val authorName: String
        get() = Names.composeFullName(
            author.str("lastName"), author.str("firstName"),
            author.str("middleName"), author.str("maidenName")
        )

    companion object {
        // Throws without a string id; status defaults to pending, and a missing or non-object
        // payload or author becomes an empty object.
        fun fromJson(j: JsonObject) = TreeChangeRequest(
            id = j.str("id") ?: error("заявка без id"),
            kind = j.str("kind"),
            status = j.str("status") ?: "pending",
            payload = j["payload"] as? JsonObject ?: JsonObject(emptyMap()),
            author = j["author"] as? JsonObject ?: JsonObject(emptyMap()),
            familyId = j.str("familyId")
        )
    }
}
