package ru.garsario.garsario.feature.auth.data

import kotlinx.serialization.Serializable

/**
 * Password recovery request body. The manual toString keeps every
 * diagnostic path from dumping the code or the new password.
 */
@Serializable
data class RecoveryPassword127(
    val challengeId: String,
    val code: String,
    val newPassword: String,
) {
    /**
     * Replaces the generated toString, which would otherwise print all three fields verbatim.
     */
    override fun toString() = "RecoveryPassword127(redacted)"
}
