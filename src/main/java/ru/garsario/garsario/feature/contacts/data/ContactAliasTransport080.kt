/*
 * Declares one suspending request where a session, method name, source flag and optional JSON body
 * give a reply.
 */
package ru.garsario.garsario.feature.contacts.data

import kotlinx.serialization.json.JsonObject

interface ContactAliasTransport080 {
    suspend fun request(
        session: ContactAliasSession080,
        method: String,
        source: Boolean,
        body: JsonObject?,
    ): ContactAliasReply080
}
