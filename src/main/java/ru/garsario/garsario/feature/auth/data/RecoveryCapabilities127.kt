/*
 * Serializable holder of a single recovery option flag, emailRecovery.
 */
package ru.garsario.garsario.feature.auth.data

import kotlinx.serialization.Serializable

@Serializable data class RecoveryCapabilities127(
    val emailRecovery: Boolean,
)
