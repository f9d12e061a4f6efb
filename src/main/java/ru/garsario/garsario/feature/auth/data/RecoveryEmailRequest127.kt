/*
 * Serializable body holding a recovery email with the current password; toString omits both
 * values.
 */
package ru.garsario.garsario.feature.auth.data

import kotlinx.serialization.Serializable

@Serializable
data class RecoveryEmailRequest127(
    val email: String,
    val currentPassword: String,
) {
    override fun toString(): String = "RecoveryEmailRequest127(redacted)"
}
