/*
 * Derives an installation session from the current login, but only when the auth state, the
 * pending confirmation and the token snapshot all agree on the same owner and login epoch. The
 * owner key combines the bearer JWT's sub and sid claims. Any malformed token yields null rather
 * than an exception.
 */
package ru.garsario.garsario.feature.auth.data

import java.util.Base64

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.core.update.InstallationSession077

fun AuthRepository.captureInstallation077(
    tokens: TokenStorage
): InstallationSession077? = synchronized(tokens) {
    val confirmation = confirmation077.value ?: return null
    val user = state.value.user ?: return null
    val snapshot = tokens.snapshot()
    // Any mismatch in status, owner or epoch means the confirmation belongs to another login, so
    // nothing is captured.
    if (state.value.status != AuthStatus.Authenticated ||
        user.id != confirmation.ownerId ||
        snapshot.epoch != confirmation.loginEpoch
    ) return null
    val access = snapshot.access ?: return null
    val ownerKey = installationOwnerKey077(confirmation.ownerId, access)
        ?: return null
    InstallationSession077(
        ownerKey = ownerKey,
        loginEpoch = confirmation.loginEpoch,
        confirmationRevision = confirmation.revision,
        bearer = access
    )
}

// Builds the owner key from the JWT payload's "sub" and "sid" claims; null if the token is malformed.
fun installationOwnerKey077(
    expectedOwner: String?,
    bearer: String?
): String? = runCatching {
    // Every require or error that fails here throws inside runCatching and becomes null.
    require(bearer != null &&
        bearer.length in 1..8192 &&
        bearer.none { it == '\r' || it == '\n' })
    val parts = bearer.split('.')
    require(parts.size == 3)
    // The URL-safe decoder is used for the JWT payload, and invalid Base64 also ends in null.
    val payload = Base64.getUrlDecoder().decode(parts[1])
    require(payload.size <= 4096)
    val claims = Json.parseToJsonElement(
        payload.toString(Charsets.UTF_8)
    ).jsonObject
    val subject = claims["sub"] as? JsonPrimitive
        ?: error("sub")
    require(subject.isString && subject.content.isNotBlank() &&
        subject.content.length <= 191)
    // JsonPrimitive equality also compares isString. A null expectedOwner skips this check.
    expectedOwner?.let { require(subject == JsonPrimitive(it)) }
    val session = claims["sid"] as? JsonPrimitive
        ?: error("sid")
    // For example, sub "u1" and sid "s1" give the prefix followed by ["u1","s1"].
    require(session.isString &&
        session.content.matches(Regex("[A-Za-z0-9_-]{1,191}")))
    "heon-installation077-owner-sid-v1:" +
        JsonArray(listOf(subject, session))
}.getOrNull()
