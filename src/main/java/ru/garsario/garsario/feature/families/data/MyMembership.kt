/*
 * A lighter membership record made of id, role and status, with no nested family.
 */
package ru.garsario.garsario.feature.families.data

import kotlinx.serialization.json.JsonObject

data class MyMembership(val id: String, val role: String, val status: String) {
    companion object {
        /**
         * This never throws: a missing id becomes an empty string.
         */
        fun fromJson(j: JsonObject) = MyMembership(
            id = j.s("id").orEmpty(),
            role = j.s("role") ?: "user",
            status = j.s("status") ?: "pending",
        )
    }
}
