/*
 * Holds a reply's code and optional JSON body. toString prints only the code.
 */
package ru.garsario.garsario.feature.contacts.data

import kotlinx.serialization.json.JsonObject

data class ContactAliasReply080(
    val code: Int,
    val json: JsonObject?,
) {
    override fun toString(): String = "ContactAliasReply080(code=$code)"
}
