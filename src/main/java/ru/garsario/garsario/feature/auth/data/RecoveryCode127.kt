/*
 * Serializable pair of a challenge ID and its recovery code, whose toString hides both values
 * instead of listing them.
 */
package ru.garsario.garsario.feature.auth.data

import kotlinx.serialization.Serializable

@Serializable
data class RecoveryCode127(
    val challengeId: String,
    val code: String,
) {
    override fun toString(): String = "RecoveryCode127(redacted)"
}
