/*
 * Serializable recovery email, which may be null, with a verified flag; toString hides both
 * fields.
 */
package ru.garsario.garsario.feature.auth.data

import kotlinx.serialization.Serializable

@Serializable
data class RecoveryEmail127(
    val email: String?,
    val verified: Boolean,
) {
    override fun toString(): String = "RecoveryEmail127(redacted)"
}
