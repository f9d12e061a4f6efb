package ru.garsario.garsario.core.push

import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ru.garsario.garsario.core.api.TokenSnapshot
import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.feature.auth.data.installationOwnerKey077

/**
 * Locks on tokens so the cached user JSON and the snapshot are read as one consistent pair; any
 * parse failure yields null.
 */
fun pushBindingOwner128(tokens: TokenStorage): PushBindingOwner128? = synchronized(tokens) {
    runCatching {
        // Only a string `id` from the cached user JSON identifies the owner.
        val user = tokens.cachedUserJson()?.let { json ->
            ((Json.parseToJsonElement(json) as? JsonObject)?.get("id") as? JsonPrimitive)
                ?.takeIf { it.isString }
                ?.content
        } ?: return@runCatching null
        pushBindingOwner128(tokens.snapshot(), user)
    }.getOrNull()
}

internal fun pushBindingOwner128(snapshot: TokenSnapshot, expectedUser: String?): PushBindingOwner128? = runCatching {
  // No owner without a user, or when installationOwnerKey077 gives null for this access token.
  if (expectedUser == null || installationOwnerKey077(expectedUser, snapshot.access) == null) return null
  // The session id is read from the payload segment of the access token.
  val payload = Base64.getUrlDecoder().decode(requireNotNull(snapshot.access).split('.')[1]).toString(Charsets.UTF_8)
  // A missing second segment, non-object payload or absent sid throws, which runCatching turns
  // into null.
  PushBindingOwner128(expectedUser, ((Json.parseToJsonElement(payload) as JsonObject)["sid"] as JsonPrimitive).content, snapshot.epoch)
}.getOrNull()
