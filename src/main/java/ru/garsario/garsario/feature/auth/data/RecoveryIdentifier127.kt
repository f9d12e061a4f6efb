/*
 * Serializable wrapper for a recovery identifier whose toString never prints the value.
 */
package ru.garsario.garsario.feature.auth.data

import kotlinx.serialization.Serializable

@Serializable
data class RecoveryIdentifier127(val identifier: String) {
    override fun toString(): String = "RecoveryIdentifier127(redacted)"
}
