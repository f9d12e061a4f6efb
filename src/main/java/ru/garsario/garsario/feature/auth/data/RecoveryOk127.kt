/*
 * Serializable response with a single boolean ok flag.
 */
package ru.garsario.garsario.feature.auth.data

import kotlinx.serialization.Serializable

@Serializable
data class RecoveryOk127(val ok: Boolean)
