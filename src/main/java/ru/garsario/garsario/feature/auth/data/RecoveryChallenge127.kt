/*
 * Serializable challenge data. Its toString omits every field, so logged instances show no values.
 */
package ru.garsario.garsario.feature.auth.data

import kotlinx.serialization.Serializable

@Serializable data class RecoveryChallenge127(
    val challengeId: String,
    val expiresIn: Int,
    val resendAfter: Int,
    val message: String,
) {
    override fun toString(): String = "RecoveryChallenge127(redacted)"
}
