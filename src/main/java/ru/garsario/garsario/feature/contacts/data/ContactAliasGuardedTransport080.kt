/*
 * Wraps another transport and short-circuits with status 0 when the session is not current.
 * Non-GET calls without permission get 403.
 */
package ru.garsario.garsario.feature.contacts.data

import kotlinx.serialization.json.JsonObject

class ContactAliasGuardedTransport080(
    private val transport: ContactAliasTransport080,
    private val isCurrent: (ContactAliasSession080) -> Boolean,
    private val hasPermission: () -> Boolean,
) : ContactAliasTransport080 {
    override suspend fun request(
        session: ContactAliasSession080,
        method: String,
        source: Boolean,
        body: JsonObject?,
    ): ContactAliasReply080 {
        rejection(session, method)?.let { return it }
        val reply = transport.request(session, method, source, body)
        // The checks run again after the call, so a reply that arrives after the session changed
        // or permission was lost is replaced by the rejection.
        return rejection(session, method) ?: reply
    }

    private fun rejection(session: ContactAliasSession080, method: String): ContactAliasReply080? = when {
        !isCurrent(session) -> ContactAliasReply080(0, null)
        method != "GET" && !hasPermission() -> ContactAliasReply080(403, null)
        else -> null
    }
}
