/*
 * Serializable success flag and email, whose toString returns a fixed string instead of the
 * default field listing.
 */
package ru.garsario.garsario.feature.auth.data

import kotlinx.serialization.Serializable

@Serializable
data class RecoveryEmailConfirmed127(val ok: Boolean, val email: String) {
    override fun toString(): String = "RecoveryEmailConfirmed127(redacted)"
}
